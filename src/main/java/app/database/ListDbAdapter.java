/*
 * Reads and writes rows of the Lista table, each holding an _id, a nombre and an orden value,
 * through the shared DatabaseHelper. Methods that return a Cursor leave closing it to the caller.
 * existsByName, getAllLists, getNameById and countLists close their own cursors. deleteList
 * removes only the Lista row, so that list's Producto rows stay until
 * ProductDbAdapter.deleteByList or deleteOrphans removes them.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListDbAdapter {

    public static String[] allColumns = { "_id", "nombre", "orden" };
    private DatabaseHelper dbHelper;

    public ListDbAdapter(final Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Copies only _id and nombre from the current row, so orden is not kept on the ShoppingList.
     * Returns null only when the cursor itself is null.
     */
    private ShoppingList cursorToList(final Cursor c) {
        ShoppingList list = null;
        if (c != null) {
            list = new ShoppingList();
            list.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            list.setName(c.getString(c.getColumnIndexOrThrow("nombre")));
        }
        return list;
    }

    /**
     * New lists get orden -1, so when queryAll sorts by orden they come before any list whose
     * orden is 0 or more. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertList(final String name) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("nombre", name);
        initialValues.put("orden", -1);
        return this.dbHelper.getWritableDatabase().insert("Lista",
                null, initialValues);
    }

    /**
     * True only when a row with rowId existed and was removed.
     */
    public boolean deleteList(final long rowId) {
        return this.dbHelper.getWritableDatabase().delete("Lista",
                "_id=" + rowId, null) > 0;
    }

    /**
     * Relies on queryByName adding no % around the name, so only a whole, case-folded name counts.
     * For example, "Casa" matches a stored "casa" but not "casas".
     */
    public boolean existsByName(final String name) {
        final Cursor c = this.queryByName(name);
        boolean exists = false;
        if (c != null && c.moveToFirst()) {
            exists = true;
        }
        if (c != null) {
            c.close();
        }
        return exists;
    }

    /**
     * With orderByUseCount the rows are sorted by orden ascending. Without it, no ORDER BY is sent
     * and SQLite picks the order.
     */
    public Cursor queryAll(boolean orderByUseCount) {
        final String order = orderByUseCount ? "orden" : null;
        return this.dbHelper.getReadableDatabase().query("Lista",
                allColumns, null, null, null, null, order);
    }

    /**
     * Returns an empty list, never null, when there are no lists.
     */
    public List getAllLists(final boolean orderByUseCount) {
        final List items = new ArrayList();
        final Cursor c = queryAll(orderByUseCount);
        if (c != null) {
            if (c.moveToFirst()) {
                items.add(cursorToList(c));
                while (c.moveToNext()) {
                    items.add(cursorToList(c));
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return items;
    }

    public Cursor queryById(final long rowId) {
        return this.dbHelper.getReadableDatabase().query(true, "Lista",
                allColumns, "_id=" + rowId, null, null, null,
                null, null);
    }

    public Cursor queryByName(final String name) {
        return this.dbHelper.getReadableDatabase().query(true, "Lista",
                allColumns, "LOWER(nombre) like ? ",
                new String[] { name.toLowerCase(Locale.US) }, null, null, null,
                null);
    }

    /**
     * Returns null when no list has listId.
     */
    public String getNameById(long listId) {
        String listName = null;
        Cursor c = queryById(listId);
        if (c != null && c.moveToFirst()) {
            listName = c
                    .getString(c.getColumnIndexOrThrow("nombre"));
        }
        if (c != null) {
            c.close();
        }
        return listName;
    }

    /**
     * Counts by loading every Lista row.
     */
    public int countLists() {
        final Cursor c = queryAll(false);
        c.moveToFirst();
        final int size = c.getCount();
        c.close();
        return size;
    }

    /**
     * Stores useCount in orden, the column queryAll sorts by when orderByUseCount is true.
     */
    public boolean updateOrder(final long id, final int useCount) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("orden", useCount);
        return this.dbHelper.getWritableDatabase().update("Lista",
                initialValues, "_id=" + id, null) > 0;
    }

    public boolean updateName(final long id, final String name) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("nombre", name);
        return this.dbHelper.getWritableDatabase().update("Lista",
                initialValues, "_id=" + id, null) > 0;
    }

}

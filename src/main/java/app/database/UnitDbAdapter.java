/*
 * Reads and writes rows of the UNIDAD table through the dbHelper inherited from BaseDbAdapter and
 * its insertRow and deleteRows helpers. Lookups by name or acronym use LIKE with no added
 * wildcards, so they match the whole value and, by SQLite default, ignore ASCII case. Those
 * lookups return the first row found. Methods returning a Cursor leave closing to the caller,
 * while listUnits, countUnits and the getUnitBy methods close their own.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnitDbAdapter extends BaseDbAdapter {

    /**
     * Used for every log line here and also passed to the BaseDbAdapter constructor.
     */
    private static final String TAG = "ListaCompraDbAdapter";

    public static String[] allColumns = { "_id", "nombre",
            "acronimo" };

    /**
     * Gates the count log in queryAllUnits. It starts true, and no member shown here changes it.
     */
    private boolean logEnabled = true;

    public UnitDbAdapter(final Context context) {
        super(context,TAG);
    }

    /**
     * The cursor must sit on a row holding all three columns, or getColumnIndexOrThrow throws.
     * Returns null only for a null cursor.
     */
    private Unit cursorToUnit(final Cursor c) {
        Unit unit = null;
        if (c != null) {
            unit = new Unit();
            unit.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            unit.setName(c.getString(c.getColumnIndexOrThrow("nombre")));
            unit.setAcronym(c.getString(c
                    .getColumnIndexOrThrow("acronimo")));
        }
        return unit;
    }

    /**
     * Counts the rows of a distinct query over all three columns, and returns 0 when the cursor is
     * null.
     */
    public int countUnits() {

        final Cursor c = this.dbHelper.getReadableDatabase().query(true,
                "UNIDAD", allColumns, null, null, null, null, null, null);
        int rows = 0;

        if (c != null) {
            rows = c.getCount();
            c.close();
        }

        return rows;
    }


    /**
     * Logs the values, then returns whatever insertRow returns for the new row.
     */
    public long insertUnit(final String name, final String acronym) {
        Log.i(TAG, "Create Unit with name: " + name + " and acronym: "
                + acronym);
        final ContentValues initialValues = new ContentValues();
        initialValues.put("nombre", name);
        initialValues.put("acronimo", acronym);
        return super.insertRow("UNIDAD", initialValues);
    }

    /**
     * Passes rowId as a string so deleteRows can bind it against _id.
     */
    public boolean deleteUnit(final long rowId) {
        Log.i(TAG, "Delete Unit with id: " + rowId);
        return super.deleteRows("UNIDAD", "_id", String.valueOf(rowId));
    }

    /**
     * Rows are sorted by nombre ignoring case. The log reads getCount, so with logging on the
     * query runs here rather than on the caller's first access.
     */
    public Cursor queryAllUnits() {
        final Cursor cursor = this.dbHelper
                .getReadableDatabase()
                .rawQuery(
                        "SELECT * from UNIDAD"
                                + " ORDER BY nombre"
                                + " COLLATE NOCASE ", null);
        if (this.logEnabled) {
            Log.d(TAG, "Units fetched: " + cursor.getCount());
        }
        return cursor;
    }

    /**
     * Returns an empty list, never null, when UNIDAD has no rows.
     */
    public List listUnits() {
        final List items = new ArrayList();
        final Cursor c = queryAllUnits();
        if (c != null && c.moveToFirst()) {
            items.add(cursorToUnit(c));
            while (c.moveToNext()) {
                items.add(cursorToUnit(c));
            }
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return items;
    }
    

    /**
     * Returns null when no unit has rowId.
     */
    public Unit getUnitById(final long rowId) {
        Unit unit = null;
        final Cursor cursor = this.dbHelper.getReadableDatabase().query(true,
                "UNIDAD", allColumns, "_id=" + rowId, null,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                unit = cursorToUnit(cursor);
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return unit;
    }

    /**
     * acronym is bound as a selection argument, so it must not be null, and any % or _ in it keeps
     * its LIKE meaning. For example, "KG" matches a stored "kg".
     */
    public Cursor queryByAcronym(final String acronym) {
        return this.dbHelper.getReadableDatabase().query(true, "UNIDAD",
                allColumns, "acronimo like ? ",
                new String[] { acronym }, null, null, null, null);
    }

    public Cursor queryByName(final String name) {
        return this.dbHelper.getReadableDatabase().query(true, "UNIDAD",
                allColumns, "nombre like ? ",
                new String[] { name }, null, null, null, null);
    }


    /**
     * Returns the first unit whose acronimo matches, or null when none does.
     */
    public Unit getUnitByAcronym(final String acronym) {
        Unit unit = null;
        final Cursor cursor = this.queryByAcronym(acronym);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                unit = cursorToUnit(cursor);
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return unit;
    }

    /**
     * Same as getUnitByAcronym but matches on nombre.
     */
    public Unit getUnitByName(final String name) {
        Unit unit = null;
        final Cursor cursor = this.queryByName(name);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                unit = cursorToUnit(cursor);
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return unit;
    }

    /**
     * Overwrites both nombre and acronimo. Returns true only when a row with rowId was changed.
     */
    public boolean updateUnit(final long rowId, final String name,
            final String acronym) {

        final ContentValues initialValues = new ContentValues();
        initialValues.put("nombre", name);
        initialValues.put("acronimo", acronym);
        return this.dbHelper.getWritableDatabase().update(
                "UNIDAD", initialValues, "_id=" + rowId, null) > 0;

    }

}

/*
 * Reads and writes rows of the SQLite table "Categoria" through the shared DatabaseHelper, and
 * turns cursor rows into Categoria beans with cursorToCategoria. The query* methods return open
 * cursors that the caller must close, while the get* methods walk those cursors into lists or
 * beans and close them. Two selections exist: the "ForLista" one adds the row with _id 0 to a
 * list's own rows, and the "OfLista" one keeps only rows with _id above 0. copyCategorias combines
 * getCategoriasOfLista, insertCategoria and ProductDbAdapter to duplicate one list's categories
 * into another. Every selection is built by pasting numeric ids into the SQL text.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador para gestionar la base de datos de Categoria para asociar a los productos.
 */
public class CategoriaDbAdapter {

    /**
     * All columns of the table.
     */
    public static String[] ALL_COLUMNS = {"_id",
            "color",
            "orden",
            "nombre",
            "list_id"};

    /**
     * Only row id column.
     */
    public static String[] ID_COLUMNS = {"_id"};

    /**
     * Kept so that copyCategorias can get the ProductDbAdapter instance for the same context.
     */
    private final Context context;

    private DatabaseHelper dbHelper;

    public CategoriaDbAdapter(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(this.context);
    }

    /**
     * Reads whatever row the cursor is on, so the caller must have moved it to a valid row first.
     * list_id is never read, so the bean carries no list. Returns null only for a null cursor.
     */
    private Categoria cursorToCategoria(final Cursor cursor) {
        Categoria cat = null;
        if (cursor != null) {
            cat = new Categoria();
            cat.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            cat.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
            cat.setColor(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
            cat.setOrden(cursor.getInt(cursor.getColumnIndexOrThrow("orden")));
        }
        return cat;
    }

    /**
     * Control de la carga inicial. Solo puede existir una categoria con orden 0
     */
    public boolean hasMultipleDefaults(long listId) {
        // This uses the "ForLista" query, so the row with _id 0 is counted too. For example, if
        // that row and one category of the list both have orden 0, candidates reaches 2 and the
        // method returns true.
        final Cursor cursor = queryCategoriasForLista(listId);
        if (cursor != null) {
            int candidates = 0;
            try {
                if (cursor.moveToFirst()) {
                    int orden = cursor.getInt(cursor.getColumnIndexOrThrow("orden"));
                    if (orden == 0) {
                        candidates++;
                    }

                    if (candidates <= 1) {
                        while (cursor.moveToNext()) {
                            orden = cursor.getInt(cursor.getColumnIndexOrThrow("orden"));
                            if (orden == 0) {
                                candidates++;
                            }
                            // Stops scanning once a second orden-0 row is found, because the
                            // answer can no longer change.
                            if (candidates > 1) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // The close happens even after an exception in the scan. That exception is swallowed,
            // so the result reflects only the rows counted before the failure.
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
            return candidates > 1;
        }
        return false;

    }

    /**
     * Copia todas las categorias de una lista en otra. Si las listas origen y destino son la misma no hacemos
     * nada.
     */
    public int copyCategorias(final long originListId, final long destinationListId) {
        int inserted = 0;
        // Returns 0 without reading or inserting anything, which avoids copying a list onto
        // itself.
        if (originListId == destinationListId) {
            Log.w("CategoriaListaDbAdapter", "Origin and destination are the same.");
            return inserted;
        }
        ProductDbAdapter productDbAdapter = ProductDbAdapter.getInstance(context);
        // Reads with the "OfLista" query, so the shared _id 0 row is never duplicated into the
        // destination list.
        List<Categoria> categorias = getCategoriasOfLista(originListId);
        if (categorias != null) {
            long n;
            for (Categoria categoria : categorias) {
                // n is the row id that insert returns for the new copy in the destination list.
                n = insertCategoria(categoria.getColor(), categoria.getOrden(), categoria.getNombre(), destinationListId);
                // Hands ProductDbAdapter the destination list together with the old and new
                // category ids. It must come after the insert, which supplies n.
                productDbAdapter.moveCategoryInList(destinationListId, categoria.getId(), n);
                inserted++;
            }
        }
        return inserted;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertCategoria(int color, int orden, String nombre, long listId) {
        ContentValues cats = new ContentValues();
        cats.put("color", color);
        cats.put("orden", orden);
        cats.put("nombre", nombre);
        cats.put("list_id", listId);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.insert("Categoria", null, cats);
    }

    public boolean deleteCategoria(long rowId) {
        Log.i("CategoriaListaDbAdapter", "Borrando categoria con rowId " + rowId);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Returns false when no row has that id, since nothing was deleted.
        return database.delete("Categoria", "_id" + "=" + rowId, null) > 0;

    }

    public boolean deleteCategoriasOfLista(long listId) {
        Log.i("CategoriaListaDbAdapter", "Borrando categorias de la lista " + listId);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Deletes only rows whose list_id matches, so the _id 0 row survives unless it belongs to
        // this list.
        return database.delete("Categoria", "list_id" + "=" + listId, null) > 0;
    }

    /**
     * Return all categorias for a list.
     *
     * @param listId Lista to search
     * @return Cursor with {@link #ALL_COLUMNS}
     */
    public Cursor queryCategoriasForLista(long listId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // For listId 5 the selection reads "list_id = 5 or _id = 0", and rows are sorted by orden
        // and then by nombre.
        return database.query("Categoria", ALL_COLUMNS, "list_id" + " = " + listId +
                " or " + "_id" + " = 0", null, null, null, "orden" + "," + "nombre");
    }

    /**
     * Return categorias of a list.
     *
     * @param listId product list id
     * @return List with categorias for a list.
     */
    public List<Categoria> getCategoriasForLista(long listId) {
        // Never returns null: a null cursor or an empty result gives an empty list.
        List<Categoria> categorias = new ArrayList<Categoria>();
        Cursor cursor = queryCategoriasForLista(listId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Categoria cat = cursorToCategoria(cursor);
                categorias.add(cat);
                while (cursor.moveToNext()) {
                    cat = cursorToCategoria(cursor);
                    categorias.add(cat);
                }
            }
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return categorias;
    }

    /**
     * Return all categorias not default of a list.
     *
     * @param listId Lista to search
     * @return Cursor with {@link #ALL_COLUMNS}
     */
    public Cursor queryCategoriasOfLista(long listId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // "_id > 0" leaves out the row with _id 0 that queryCategoriasForLista includes.
        return database.query("Categoria", ALL_COLUMNS, "_id" + " > 0 AND " +
                "list_id" + " = " + listId, null, null, null, "orden" + "," + "nombre");
    }

    /**
     * Return categorias of a list.
     *
     * @param listId product list id
     * @return List with categorias for a list.
     */
    public List<Categoria> getCategoriasOfLista(long listId) {
        List<Categoria> categorias = new ArrayList<Categoria>();
        Cursor cursor = queryCategoriasOfLista(listId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Categoria cat = cursorToCategoria(cursor);
                categorias.add(cat);
                while (cursor.moveToNext()) {
                    cat = cursorToCategoria(cursor);
                    categorias.add(cat);
                }
            }
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return categorias;
    }

    /**
     * Return a cursor with the categoria of the given row id.
     */
    public Cursor queryById(long rowId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Runs a distinct query on a single id. The caller owns the returned cursor and must close
        // it.
        return database.query(true, "Categoria", ALL_COLUMNS, "_id" + "=" + rowId, null, null, null, null, null);
    }

    public Categoria getCategoria(long categoryId) {
        Categoria categoria = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // This is the same query as queryById, but the cursor is closed here. The method returns
        // null when no row matches.
        Cursor cursor = database.query(true, "Categoria", ALL_COLUMNS, "_id" + "=" + categoryId, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                categoria = cursorToCategoria(cursor);
            }
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return categoria;
    }

    /**
     * Get the number of categories in database.
     *
     * @return categories count
     */
    public int countCategorias() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Counts the categories of every list together, leaving out only the _id 0 row.
        Cursor cursor = database.query("Categoria", ID_COLUMNS, "_id" + " > 0",
                null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public boolean updateCategoria(long rowId, int color, final Integer orden, final String nombre) {
        ContentValues args = new ContentValues();
        args.put("color", color);
        // When orden is null the column is left out of the update, so its stored value stays as it
        // was.
        if (orden != null) {
            args.put("orden", orden);
        }
        args.put("nombre", nombre);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.update("Categoria", args, "_id" + "=" + rowId, null) > 0;
    }

    /**
     * Changes only the orden column. Returns true if a row with rowId exists.
     */
    public boolean updateOrden(long rowId, int orden) {
        ContentValues args = new ContentValues();
        args.put("orden", orden);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.update("Categoria", args, "_id" + "=" + rowId, null) > 0;
    }
}

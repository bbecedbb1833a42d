/*
 * Manages product rows of the Producto table through one shared adapter instance. It turns cursor
 * rows into Product objects and Product fields back into column values. Most queries scope rows to
 * a list through the lista column and compare the selected and comprado ints with
 * DatabaseHelper.trueValue or falseValue. Name searches fold case and accents on both the Java
 * side and the SQL side so that typed text can match stored names. insertProduct, deleteProduct
 * and deleteByList call BackupService.forceNextBackup before writing, while the update methods and
 * deleteOrphans do not. Methods returning a Cursor leave closing to the caller.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import es.britevan.tulista.MainApplication;
import es.britevan.tulista.backup.BackupService;
import app.shoplist.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Data access for the "Producto" table. Each row belongs to a list through "lista" and to a
 * category through "categoria". Flags are read as set only when the stored int equals
 * DatabaseHelper.trueValue.
 */
public class ProductDbAdapter {
	
	//Products
	public static String[] allColumns = { "_id", "nombre",
        "selected", "lista", "comprado", "unidades",
        "precio", "categoria", "usymbol", "favorite", "notes",
        "image"};

    /**
     * Omits usymbol, favorite, notes and image. A cursor built from these columns would make
     * cursorToProduct throw on its first missing column.
     */
    public static String[] basicColumns = { "_id", "nombre",
            "selected", "lista", "comprado", "unidades",
            "precio", "categoria"};

	/**
	 * Created on the first getInstance call and then reused by every later call.
	 */
	private static ProductDbAdapter instance = null;
    private DatabaseHelper dbHelper;

    /**
     * Private, so getInstance is the only way to get an adapter.
     */
    private ProductDbAdapter(final Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    public static ProductDbAdapter getInstance() {
        return getInstance(null);
    }

    /**
     * Only the first call uses its context; later calls return the existing instance and ignore
     * the argument. A null context falls back to MainApplication.getAppContext().
     */
    public static ProductDbAdapter getInstance(final Context context) {
         if (ProductDbAdapter.instance == null) {
            Context c = context;
            if (c == null) {
                c = MainApplication.getAppContext();
            }
            ProductDbAdapter.instance = new ProductDbAdapter(c);
        }
        return ProductDbAdapter.instance;
    }

    /**
     * Adds lowercased, StringUtils.removeAccents-processed words to set. A name without a space
     * goes in whole; otherwise each space-separated piece is trimmed and added, and empty pieces
     * from repeated spaces are skipped. For example, "Pan  Integral" gives "pan" and "integral".
     * productName must not be null, because contains is called on it.
     */
    private void addWords(final Set<String> set, final String productName) {
        if (!productName.contains(" ")) {
            set.add(StringUtils.removeAccents(productName.toLowerCase(Locale.ENGLISH)));
        } else {
            final String[] names = productName.split(" ");
            for (final String name : names) {
                final String trimmedName = name.trim();
                if (trimmedName.length() > 0) {
                    set.add(StringUtils.removeAccents(trimmedName
                            .toLowerCase(Locale.ENGLISH)));
                }
            }
        }
    }

    /**
     * The cursor must sit on a row and expose every allColumns column, since getColumnIndexOrThrow
     * throws IllegalArgumentException for a missing one. The lista column is not copied. Returns
     * null only for a null cursor.
     */
    private Product cursorToProduct(final Cursor c) {
        Product item = null;
        if (c != null) {
            item = new Product();
            item.setName(c.getString(c.getColumnIndexOrThrow("nombre")));
            item.setPrice(c.getFloat(c.getColumnIndexOrThrow("precio")));

            //TODO Optimizable, pasar argumentos al constructor
            item.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            // Any stored int other than trueValue reads as false, for selected as well as for
            // comprado and favorite below.
            item.setSelected(DatabaseHelper.trueValue == c.getInt(c
                    .getColumnIndexOrThrow("selected")));
            item.setBought(DatabaseHelper.trueValue == c.getInt(c
                    .getColumnIndexOrThrow("comprado")));
            item.setUnits(c.getFloat(c.getColumnIndexOrThrow("unidades")));
            item.setCategoryId(c.getLong(c
                    .getColumnIndexOrThrow("categoria")));
            item.setUnitSymbol(c.getInt(c
                    .getColumnIndexOrThrow("usymbol")));
            item.setFavorite(DatabaseHelper.trueValue == c.getInt(c
                    .getColumnIndexOrThrow("favorite")));
            item.setNotes(c.getString(c.getColumnIndexOrThrow("notes")));
            item.setImage(c.getString(c.getColumnIndexOrThrow("image")));
        }
        return item;
    }

    /**
     * Gathers the distinct words of every product name in listId and keeps those whose
     * StringUtils.levenshteinDistance to the normalised txt is at most distance. The whole txt is
     * compared against single words, so a two-word txt is set against each stored word alone.
     * Returns null rather than an empty list when the list has no products or no word is close
     * enough.
     */
    public List findSimilarNames(final long listId, final String txt,
			final int distance) {

        final String text = StringUtils.removeAccents(txt.toLowerCase(Locale.ENGLISH));
        final Cursor c = this.dbHelper.getReadableDatabase().query(
                "Producto", new String[] { "nombre" },
                "lista = ? ", new String[] { String.valueOf(listId) },
                null, null, null);

        // The HashSet merges words repeated across products, so each is tested once, and the
        // result follows hash iteration order rather than table order.
        Set set = new HashSet<String>();
        List list = null;
        if (c != null && c.moveToFirst()) {
            this.addWords(set, c.getString(0));
            while (c.moveToNext()) {
                this.addWords(set, c.getString(0));
            }
        }
        if (c != null) {
            c.close();
        }

        Iterator iter = set.iterator();
        String item;
        while (iter.hasNext()) {
            item = ((String) iter.next());
            if (StringUtils.levenshteinDistance(text, item) <= distance) {

                // Created only on the first match, which is why a search with no match returns
                // null.
                if (list == null) {
                    list = new ArrayList();
                }
                list.add(item);
            }

        }

        return list;
	}

    /**
     * Returns the _id of the first row in listId whose normalised name equals the normalised
     * argument, or -1 when none does. This is an exact comparison. Unlike queryFiltered, it does
     * not fold ñ or ç in SQL.
     */
    public long findIdByName(final long listId, final String name) {
        // The stored name is lowercased, trimmed and has á, é, í, ó, ú replaced, while the
        // argument goes through StringUtils.removeVowelAccents, trim and lowercase. Both sides must end in
        // the same form to match. SQLite LOWER folds only ASCII letters, so an uppercase accented
        // letter in the stored name is not replaced.
        final String normalizedName = StringUtils.removeVowelAccents(name);

        // Compara el nombre sin mayúsculas ni tildes
        final Cursor cursor = this.dbHelper.getReadableDatabase().query(
                "Producto", new String[] { "_id" },
                "lista = ? AND REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(" +
                        "LOWER(TRIM(nombre)),'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u') = ? ",
                new String[] { String.valueOf(listId), normalizedName.trim().toLowerCase(Locale.ENGLISH) },
                null, null, null);
        long id = -1;

        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Wraps the single name in a list for queryFiltered. A null or empty name adds no name filter,
     * so every product of the list is returned.
     */
    public Cursor queryByName(final long listId, final String name,
            final int orderInfo) {
        return queryFiltered(listId,
                Collections.singletonList(name),
                orderInfo);
    }

    /**
     * Builds raw SQL returning the products of listId whose folded name contains any of names,
     * ordered according to orderInfo. If the first name is empty, no name filter is added at all,
     * even when later names are set. Example: names ["Leche", "", "Pan"] gives WHERE P.lista = ?
     * AND ( … LIKE ? OR … LIKE ? ) with params [listId, "%leche%", "%pan%"], because the empty
     * entry is skipped. names must not be null.
     */
    public Cursor queryFiltered(final long listId, final List names,
            final int orderInfo) {
        final StringBuilder sb = new StringBuilder();
        // The P alias matches every FROM clause chosen below, including the one joined with
        // Categoria.
        sb.append("WHERE P.");
        sb.append("lista");
        sb.append(" = ?");

        boolean first = true;

        List params = new ArrayList<>();
        params.add(String.valueOf(listId));

        if (names.size() > 0 && !TextUtils.isEmpty((CharSequence) names.get(0))) {
            for (String filter : (List<String>) names) {

                if (!TextUtils.isEmpty(filter)
                        && filter.length() > 0) {

                    // Opening the group once and putting OR between later terms keeps the list
                    // condition ANDed with the whole group rather than with the first term only.
                    if (first) {
                        sb.append(" AND (");
                    }
                    if (!first) {
                        sb.append(" OR ");
                    }
                    
                    // Lowercases and runs removeAccents in Java, while the SQL REPLACE chain folds
                    // the stored name, so both sides reach a comparable form.
                    filter = filter.toLowerCase(Locale.ENGLISH);
                    filter = StringUtils.removeAccents(filter);

                    sb.append(" REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(LOWER(P.nombre" +
                            "),'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'),'ñ','n'),'ç','c') LIKE ? ");

                    // The % on each side makes this a substring match. A % or _ inside filter
                    // keeps its LIKE meaning.
                    params.add("%" +filter + "%");
                    first = false;
                }
            }

            if (!first) {
                sb.append(")");
            }

        }
        
        String table = "SELECT P.* FROM Producto P ";
        String orderBy = "nombre";
        // orderInfo 1 inner-joins Categoria and sorts by category orden, then name, so products
        // whose categoria has no Categoria row are left out. orderInfo 2 puts the highest favorite
        // values first. Any other value, including 0, sorts by name alone. No COLLATE NOCASE is
        // used here, so name order is SQLite's default binary order.
        if (orderInfo == 1) {
            table = "SELECT P.* FROM Producto P JOIN Categoria C ON P.categoria" +
                    " = C._id ";
            orderBy = "C.orden, P.nombre";
        } else if (orderInfo == 2) {
            table = "SELECT P.* from Producto P ";
            orderBy = "favorite DESC, P.nombre";
        }

        // params line up with the placeholders in order: listId first, then one entry per
        // non-empty filter.
        final String selectQuery = table + sb.toString() + " ORDER BY " + orderBy;
        return this.dbHelper.getReadableDatabase().rawQuery(selectQuery,
                (String[]) params.toArray(new String[0]));

    }

    /**
     * Writes selected directly as trueValue or falseValue, so the filters that compare against
     * those values see it as set or unset.
     */
    public boolean updateSelectedAndUnits(final long rowId, final float units,
                                          final boolean add) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("selected", add ? DatabaseHelper.trueValue : DatabaseHelper.falseValue);
        initialValues.put("unidades", units);
        return this.dbHelper.getWritableDatabase().update("Producto",
                initialValues, "_id=" + rowId, null) > 0;
    }

    /**
     * True only when a row with productId was updated.
     */
    public boolean updateImage(final long productId, final String image) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("image", image);
        return this.dbHelper.getWritableDatabase().update("Producto",
                initialValues, "_id=" + productId, null) > 0;
    }

    /**
     * Overwrites every column except lista and _id. The name is trimmed, so it must not be null.
     * selected, bought and favorite go in as Java booleans, not as trueValue or falseValue.
     */
    public boolean updateProduct(final long rowId, final String name,
            final boolean selected, final boolean bought, final float units,
            final float price, final long categoryId, final int unitId,
            final boolean favorite, final String notes, final String image) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("nombre", name.trim());
        initialValues.put("selected", selected);
        initialValues.put("comprado", bought);
        initialValues.put("unidades", units);
        initialValues.put("precio", price);
        initialValues.put("categoria", categoryId);
        initialValues.put("usymbol", unitId);
        initialValues.put("favorite", favorite);
        initialValues.put("notes", notes);
        initialValues.put("image", image);
        return this.dbHelper.getWritableDatabase().update("Producto",
                initialValues, "_id=" + rowId, null) > 0;
    }

    /**
     * The product keeps its current list, because Product carries no lista value to write.
     */
    public boolean updateProduct(Product item) {
        return updateProduct(item.getId(), item.getName(), item.isSelected(), item.isBought(), item.getUnits(),
                item.getPrice(), item.getCategoryId(), item.getUnitSymbol(), item.isFavorite(), item.getNotes(),
                item.getImage());
    }

    /**
     * Reads the current selected value and writes its opposite, then returns the new state. It
     * returns false without writing when the row is missing. Example: stored trueValue leads to
     * selected false, unidades 0.0 and a return of false. Any other stored int leads to selected
     * true, unidades set to units and a return of true. The result of update is not checked.
     */
    public boolean toggleSelected(long id, float units) {
        Cursor cursor = queryById(id);
        if (cursor == null) {
            return false;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        int selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected"));
        Log.i("ListaCompraDbAdapter", "Producto " + id + " con estado seleccionado " + selected);
        cursor.close();

        final ContentValues values = new ContentValues();
        // Written as a Java boolean, the same way insertProduct writes its flags.
        values.put("selected", DatabaseHelper.trueValue != selected);
        values.put("unidades", DatabaseHelper.trueValue == selected ? 0.0F : units);
        final SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.update(
                "Producto", values, "_id=" + id,
                null);
        return DatabaseHelper.trueValue != selected;
    }

    /**
     * Acts across every list, while moveCategoryInList limits the change to one list. Returns true
     * when at least one product changed.
     */
    public boolean replaceCategory(long oldCategory, long newCategory) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("categoria", newCategory);
        return this.dbHelper.getWritableDatabase().update("Producto",
                initialValues, "categoria=" + oldCategory, null) > 0;
    }

    public boolean moveCategoryInList(long listId, long oldCategory,
            long newCategory) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("categoria", newCategory);
        return this.dbHelper
                .getWritableDatabase()
                .update("Producto",
                        initialValues,
                        "categoria=" + oldCategory + " and "
                                + "lista=" + listId, null) > 0;
    }

    /**
     * Same read-then-invert steps as toggleSelected, but only comprado changes and units are left
     * as they are. Returns the new bought state, or false for a missing row.
     */
    public boolean toggleBought(long id) {
        final Cursor cursor = queryById(id);
        if (cursor == null) {
            return false;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        final int bought = cursor.getInt(cursor
                .getColumnIndexOrThrow("comprado"));
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("comprado", DatabaseHelper.trueValue != bought);
        final SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.update(
                "Producto", values, "_id=" + id,
                null);
        return DatabaseHelper.trueValue != bought;
    }

    /**
     * Counts the rows of listId whose selected equals trueValue. The moveToFirst guard yields 0
     * for an empty result.
     */
    public int countSelectedInList(final long listId) {
        final Cursor c = this.dbHelper.getReadableDatabase().query(
                "Producto", allColumns,
                "selected=" + DatabaseHelper.trueValue +  " AND lista"
                        + "=" + listId, null, null,
                null, null);
        int size = 0;
        if (c != null && c.moveToFirst()) {
            size = c.getCount();
        }
        if (c != null) {
            c.close();
        }
        return size;
    }

    /**
     * bought chooses between comprado equal to trueValue or to falseValue.
     */
    public int countSelectedByBought(final long listId, boolean bought) {
        final Cursor c = this.dbHelper.getReadableDatabase().query(
                "Producto", allColumns,
                "selected=" + DatabaseHelper.trueValue + " AND lista"
                + "=" + listId + " AND comprado = "+(bought ? DatabaseHelper.trueValue : DatabaseHelper.falseValue), null, null, null, null);
        int size = 0;
        if (c!=null && c.moveToFirst()) {
            size = c.getCount();
        }
        if (c != null) {
            c.close();
        }
        return size;
    }

    /**
     * Counts products across all lists. The cursor is used without a null check.
     */
    public int countAll() {

        final Cursor c = this.dbHelper.getReadableDatabase().query(
                "Producto", new String[] { "_id" }, null,
                null, null, null, null);
        int size = 0;

        if (c.moveToFirst()) {
            size = c.getCount();
        }
        c.close();
        return size;
    }

    /**
     * Retorna id añadido
     */
    public long insertProduct(final String name, final long listId) {
        // Defaults: selected true, not bought, 1 unit, price 0, categoria 0, unit 0 and not
        // favorite. With categoria 0, queryListItems in any mode but 0 shows the product only if a
        // Categoria row with _id 0 exists.
        return insertProduct(name, true, false, 1f, 0f, 0, listId, 0, false);
    }

    /**
     * notes and image are not put, so they take their column defaults. Returns the new row id, or
     * -1 when SQLiteDatabase.insert fails.
     */
    public long insertProduct(final String name, final boolean selected, final boolean bought, final float units,
                               final float price, final long categoryId, final long listId, final int unitId, final boolean favorite) {
        final ContentValues values = new ContentValues();
        values.put("nombre", name.trim());
        values.put("selected", selected);
        values.put("lista", listId);
        values.put("comprado", bought);
        values.put("unidades", units);
        values.put("categoria", categoryId);
        values.put("precio", price);
        values.put("usymbol", unitId);
        values.put("favorite",favorite);

        // Runs before the insert, so the backup is flagged even when the insert fails.
        BackupService.forceNextBackup();
        return this.dbHelper.getWritableDatabase().insert(
                "Producto", null, values);
    }
    
    /**
     * Removes products whose lista matches no Lista row, such as those left after
     * ListDbAdapter.deleteList. Returns how many rows were deleted.
     */
    public int deleteOrphans() {
    	return this.dbHelper.getWritableDatabase().delete(
                "Producto", "lista"
                        + " NOT IN (SELECT _id FROM Lista)",
                null);
    }

    public boolean deleteProduct(final long rowId) {
        BackupService.forceNextBackup();
        return this.dbHelper.getWritableDatabase().delete(
                "Producto", "_id=" + rowId, null) > 0;
    }

    /**
     * Returns false when the list had no products.
     */
    public boolean deleteByList(final long listId) {
        BackupService.forceNextBackup();
        return this.dbHelper.getWritableDatabase().delete(
                "Producto", "lista=" + listId, null) > 0;
    }

    /**
     * Desmarca de seleccionado y comprado los productos comprados de la lista.
     */
    public boolean unselectBoughtInList(long listId) {
    	// Only rows of listId whose comprado equals trueValue change. unidades is set to an empty
    	// string, and the method returns true when any row changed.
    	final ContentValues initialValues = new ContentValues();
        initialValues.put("selected", false);
        initialValues.put("comprado", false);
        initialValues.put("unidades", "");
    	
        return this.dbHelper.getWritableDatabase().update(
                "Producto", initialValues,
                "comprado=" + DatabaseHelper.trueValue  + " AND lista"
                + "=" + listId, null) > 0;
    }

    /**
     * Same column values as unselectBoughtInList, but applied to every product of listId whatever
     * its current flags.
     */
    public boolean unselectAllInList(long listId) {
    	final ContentValues initialValues = new ContentValues();
    	initialValues.put("selected", false);
    	initialValues.put("comprado", false);        
        initialValues.put("unidades", "");
    	
        return this.dbHelper.getWritableDatabase().update(
                "Producto", initialValues,
                "lista=" + listId, null) > 0;
    }
        
    /**
     * Clears only comprado. selected and unidades are kept, so selected items come back as
     * pending.
     */
    public boolean unmarkBoughtInList(long listId) {
    	final ContentValues initialValues = new ContentValues();
    	initialValues.put("comprado", false);	
    	return this.dbHelper.getWritableDatabase().update(
                "Producto", initialValues,
                "comprado=" + DatabaseHelper.trueValue  + " AND lista"
                + "=" + listId, null) > 0;    	
    }
	

    /**
     * Selected and not bought. Rows are sorted by categoria id rather than category orden, then by
     * name case-insensitively. comprado is the same for every row here, so it does not change the
     * order.
     */
    public Cursor queryPendingInList(final long listId) {
		 return this.dbHelper
	                .getReadableDatabase()
	                .query("Producto",
	                        allColumns,
	                        	"comprado=" + DatabaseHelper.falseValue + " AND selected=" + DatabaseHelper.trueValue  + " AND lista"
	                                + "=" + listId, null, null, null,
	                        "comprado, categoria, nombre COLLATE NOCASE");
	}

    /**
     * Every product of listId, whatever its flags, in no set order.
     */
    public Cursor queryAllInList(final long listId) {
        return this.dbHelper.getReadableDatabase().query(
                "Producto", allColumns, "lista = " + listId, null, null, null, null);
    }

    /**
     * Mode 0 reads Producto alone and groups by comprado, then name. Any other mode joins
     * Categoria, orders by comprado, category orden and name, and drops products with no matching
     * Categoria row. Example: mode 1 with onlyPending gives SELECT P.* … WHERE selected=trueValue
     * AND lista=listId AND comprado = falseValue ORDER BY comprado, C.orden, nombre COLLATE
     * NOCASE. The trailing spaces on each fragment keep the joined SQL valid.
     */
    public Cursor queryListItems(final long listId, final int itemSortingMode, final boolean onlyPending) {
        String select = "SELECT P.* FROM Producto P JOIN Categoria C ON P.categoria = C._id ";
        String order = "ORDER BY comprado, C.orden, nombre COLLATE NOCASE ";
        if (itemSortingMode == 0) {
            select = "SELECT * from Producto ";
            order =  "ORDER BY comprado, nombre COLLATE NOCASE ";
        }

        String where = "WHERE selected=" + DatabaseHelper.trueValue  + " AND lista=" + listId + " ";
        if (onlyPending) {
            where += "AND comprado = " + DatabaseHelper.falseValue+ " ";
        }

        String query = select + where + order;
        return this.dbHelper.getReadableDatabase().rawQuery(query,null);
    }

    /**
     * Returns at most the matching row, and the caller closes the cursor.
     */
    public Cursor queryById(final long rowId) {
        return this.dbHelper.getReadableDatabase().query(true,
                "Producto", allColumns, "_id=" + rowId, null,
                null, null, null, null);
    }

    public List getProducts(final long listId, final int itemSortingMode) {
        return getProducts(listId, itemSortingMode, false);
    }


    /**
     * Copies every row from queryListItems into Product objects and closes the cursor. Returns an
     * empty list, never null, when nothing matches.
     */
    public List getProducts(final long listId, final int itemSortingMode, final boolean onlyPending) {
        final List items = new ArrayList();
        final Cursor c = queryListItems(listId, itemSortingMode, onlyPending);
        if (c != null && c.moveToFirst()) {
            items.add(cursorToProduct(c));
            while (c.moveToNext()) {
                items.add(cursorToProduct(c));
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
     * Returns null when no product has productId.
     */
    public Product getProductById(final long productId) {
        Product product = null;
        final Cursor cursor = queryById(productId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                product = cursorToProduct(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return product;
    }
}

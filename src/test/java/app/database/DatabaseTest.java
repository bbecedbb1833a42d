/*
 * Robolectric tests of the SQLite layer through DatabaseHelper and ProductDbAdapter: a fresh
 * database's version and seed rows, upgrading a hand-built version 7 file, a failed upgrade
 * leaving the stored version untouched, and product lookup, toggling and image storage. The
 * upgrade tests write the file lcdb themselves before first asking DatabaseHelper for an instance,
 * so they rely on no helper having opened it earlier in the same test.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import es.britevan.tulista.AppTest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first column of the first row as text, so COUNT(*) comes back as "0"; an empty
     * result makes getString throw instead of returning null.
     */
    private static String first(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void newDatabaseHasSchema14WithSeedListAndCategory() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        assertEquals(14, db.getVersion());
        assertEquals("TuLista", first(db, "SELECT nombre FROM Lista WHERE _id = 0"));
        assertEquals("Default", first(db, "SELECT nombre FROM Categoria WHERE _id = 0"));
        // A new database seeds one list and one category but no units.
        assertEquals("0", first(db, "SELECT COUNT(*) FROM UNIDAD"));
    }

    @Test
    public void oldDatabaseIsUpgradedKeepingItsProducts() {
        // A version 7 database is built by hand so the helper has to run every upgrade step up to
        // 14.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("lcdb"), null);
        old.execSQL("create table Producto (_id integer primary key autoincrement, nombre text not null, "
                + "selected integer not null, lista integer not null, comprado integer not null, "
                + "unidades float not null, precio float, categoria INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO Producto (nombre, selected, lista, comprado, unidades) VALUES ('Salt', 1, 0, 0, 2)");
        old.execSQL("create table Categoria (_id integer primary key autoincrement, color integer not null, "
                + "orden integer not null, nombre text)");
        old.execSQL("create table Lista (_id integer primary key autoincrement, nombre text not null)");
        old.setVersion(7);
        old.close();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        assertEquals(14, db.getVersion());
        // The old row must now have the columns the upgrade added, with favorite and usymbol 0 and
        // image NULL.
        assertEquals("Salt", first(db, "SELECT nombre FROM Producto WHERE favorite = 0 AND usymbol = 0 AND image IS NULL"));
        assertEquals("0", first(db, "SELECT COUNT(*) FROM Lista WHERE orden <> 0"));
        assertEquals("0", first(db, "SELECT COUNT(*) FROM Categoria WHERE list_id <> 0"));
    }

    @Test
    public void productIsFoundByNameAndToggled() {
        ProductDbAdapter products = ProductDbAdapter.getInstance(context);
        long id = products.insertProduct("Limón", 0);

        // Lookup ignores case, accents and surrounding spaces, so "  LIMON " finds "Limón", but
        // only within list 0.
        assertEquals(id, products.findIdByName(0, "  LIMON "));
        assertEquals(-1, products.findIdByName(1, "limón"));

        // The return value is the new selected state: first false with no product selected, then
        // true, and selecting stores 3 units.
        assertFalse(products.toggleSelected(id, 3f));
        assertEquals(0, products.countSelectedInList(0));
        assertTrue(products.toggleSelected(id, 3f));
        assertEquals(3f, products.getProductById(id).getUnits(), 0f);
        assertTrue(products.toggleBought(id));
        assertEquals(1, products.countSelectedByBought(0, true));
    }

    @Test
    public void aFailedUpgradeKeepsTheOldVersion() {
        // Version 8, but a step of 8 already ran: the upgrade fails on it and cannot go on.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("lcdb"), null);
        old.execSQL("create table Producto (_id integer primary key autoincrement, nombre text not null, "
                + "usymbol INTEGER DEFAULT 0, timesBought INTEGER DEFAULT -1)");
        old.execSQL("create table Categoria (_id integer primary key autoincrement, nombre text)");
        old.execSQL("create table Lista (_id integer primary key autoincrement, nombre text not null)");
        old.setVersion(8);
        old.close();

        try {
            // getInstance itself opens the database, so the upgrade failure surfaces here.
            DatabaseHelper.getInstance(context);
            fail("upgrade reported as done");
        } catch (SQLiteException expected) {
        }
        // Reopened directly and read-only to check that the rolled-back upgrade left version 8
        // stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("lcdb").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(8, db.getVersion());
        db.close();
    }

    @Test
    public void updateProductStoresTheImage() {
        ProductDbAdapter products = ProductDbAdapter.getInstance(context);
        Product tea = products.getProductById(products.insertProduct("Tea", 0));
        tea.setImage("IMG_9_.jpg");
        // updateProduct writes the image name, and a fresh read returns the same string.
        assertTrue(products.updateProduct(tea));
        assertEquals("IMG_9_.jpg", products.getProductById(tea.getId()).getImage());
    }
}

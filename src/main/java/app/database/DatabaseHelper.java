/*
 * Keeps one shared SQLite helper for the database "lcdb" at schema version 14 and brings older
 * files up to that schema. Opening the database through the instance makes the platform call
 * onCreate or onUpgrade, and both run applyMigrations, a fall-through chain of schema steps. The
 * stored version number may not match the tables actually present. So detectVersion infers the
 * version from which tables and columns exist, and both upgradeIfNeeded and the failure path of
 * onUpgrade use that result to pick the starting step.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.britevan.tulista.MainApplication;

import app.shoplist.text.ActivityUtils;

import java.io.File;

/**
 * SQLite database helper 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single shared helper: getInstance sets it and close clears it. The database getters also
     * create it from the application context when it is null.
     */
    private static DatabaseHelper instance; 
    /**
     * Set only by getInstance; onUpgrade reads it when sending analytics events about failed
     * upgrades.
     */
    private Context context=null;

    /**
     * Integer values used for true and false in stored columns; falseValue keeps Java's default of
     * 0.
     */
    public static int trueValue = 1;
    public static int falseValue;
    
    /**
     * Counts onOpen calls since the last close; it is only logged.
     */
    private static int openCount;

    private DatabaseHelper(Context context) {
        // 14 is the current schema version; it must stay in step with the target used throughout
        // this class and with the last case of applyMigrations.
        super(context, "lcdb", null, 14);
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        try {
            // Any failure of a full-table query, such as a missing table, is taken as the table
            // being absent.
            Cursor c = db.query(tableName, null, null, null, null, null, null, null);
            c.close();
        } catch (Exception e) {
            Log.d("DatabaseHelper", "Database without table " + tableName);
            return false;
        }
        return true;
    }

    private static boolean columnExists(SQLiteDatabase db, String table, String columnName) {
        // Unlike tableExists, errors are not caught here: a missing table throws, and
        // detectVersion's catch handles it.
        Cursor c = db.query(table, null, null, null, null, null, null, null);
        // getColumnIndex gives -1 for a column the result set lacks.
        int result = c.getColumnIndex(columnName);
        c.close();
        return result >= 0;
    }
    
    /**
     * Guesses the schema version from the tables and columns present.
     */
    protected static int detectVersion(SQLiteDatabase db) {
        try {
            Log.d("DatabaseHelper", "Version indicated by file " + db.getVersion());
            // Checks run from the newest change down, so the first hit is the highest step
            // applied. For example, Producto with notes but no image, no UNIDAD, no list_id and no
            // orden gives 10. A file without Lista fails on this first query and ends in the catch
            // with -1.
            if (columnExists(db, "Lista", "orden")) {
                return 14;
            } else if (columnExists(db, "Categoria", "list_id")) {
                return 13;
            } else if (tableExists(db, "UNIDAD")) {
                return 12;
            } else if (columnExists(db, "Producto", "image")) {
                return 11;
            } else if (columnExists(db, "Producto", "notes")) {
                return 10;
            } else if (columnExists(db, "Producto", "favorite")) {
                return 9;
            } else if (columnExists(db, "Producto", "usymbol")) {
                return 8;
            } else if (tableExists(db, "Lista")) {
                return 7;
            } else {
                return -1;
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Unexpected error. File is invalid or corrupted", e);
        }
        return -1;
    }
    
    protected static int detectFileVersion(File file) {
        // The file is opened read-only so inspecting it makes no changes, and the handle is closed
        // before returning.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int version = detectVersion(db);
        db.close();
        return version;
    }
    
    public static boolean isInstantiated() {
        return instance != null;
    }

    /** 
     * Getter for singleton instance. If not instantiated, instance a new one.
     */
    public synchronized static DatabaseHelper getInstance(Context ctx) {
        if (instance == null ) {
            Log.i("DatabaseHelper", "Create DatabaseHelper instance.");
            instance = new DatabaseHelper(ctx);
            instance.context=ctx;
            
            // Fetching a readable database here opens the file at once, which is when the platform
            // runs onCreate or onUpgrade.
            Log.d("DatabaseHelper", "Database with WAL enabled: " + instance.getReadableDatabase().isWriteAheadLoggingEnabled());
        }
        return instance;
    }
    
    public synchronized static void prepare() {
    }
    
    /**
     * Upgrades database if it is needed. 
     */
    public boolean upgradeIfNeeded() {
        // needUpgrade is true when the stored version is below 14; the forced upgrade then starts
        // from that stored number.
        if (getReadableDatabase().needUpgrade(14)) {
            forceUpgrade();
            return true;
        }
        // The stored number can be current while the tables are not, so the schema itself is
        // checked. A result of -1 reaches applyMigrations, which has no case for it and runs
        // nothing.
        int v = detectVersion(getReadableDatabase());
        if (v < 14) {
            onUpgrade(getWritableDatabase(), v, 14);
            return true;
        } else if (v > 14) {
            Log.wtf("DatabaseHelper", "Discovered version is bigger than current!! WTF!!");
            return false;
        }
        return false;
    }
    

    /** 
     * Destroy singleton instance.
     */
    @Override
    public synchronized void close() {
        Log.i("DatabaseHelper", "Closing...");
        // Clearing instance after closing makes the next getInstance build a fresh helper.
        openCount = 0;
	    super.close();    	
        instance = null;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        if (instance == null)
            instance = new DatabaseHelper(MainApplication.getAppContext());
        
        // A helper other than the shared one hands the call over, so every caller reads through
        // the one shared helper.
        if (instance != this) {
            return instance.getReadableDatabase();
        }
        return super.getReadableDatabase();
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (instance == null)
            instance = new DatabaseHelper(MainApplication.getAppContext());
        
        if (instance != this) {
            return instance.getWritableDatabase();
        }
        return super.getWritableDatabase();
    }

    /** 
     * Forces the invocation of {@link DatabaseHelper#onUpgrade(SQLiteDatabase, int, int)}. 
     * Internally, this method invokes getWritableDatabase().
     */
    public void forceUpgrade() {
        SQLiteDatabase db = getWritableDatabase();
        // Starts from the stored version. If steps beyond it are already present, they fail, and
        // onUpgrade's catch retries from the detected version.
        onUpgrade(db, db.getVersion(), 14);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w("DatabaseHelper", "Creating database calling update from 0");
        // A new file starts at version 0, so every step runs in order.
        onUpgrade(db, 0, 14);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The superclass's default for a newer file throws; this override only logs, so the newer
        // schema is opened as it is.
        Log.w("DatabaseHelper", "Previous database is newer than expected old version: " + oldVersion + "new version " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        ++openCount;
        Log.i("DatabaseHelper", "Abiertas " + openCount);
    }

    /**
     * Creates or upgrade the database version. 
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
        try {
            // On failure, the schema is inspected again and the steps are retried once from the
            // detected version. A second failure is not caught here; when detection agrees with
            // the given version or finds no schema, the error is logged and thrown again, so the
            // new version is not stored over an incomplete schema.
            applyMigrations(db, oldVersion);
        } catch (SQLiteException e) {
            Log.w("DatabaseHelper", "Exception thrown wile trying to update database. ", e);
            int v = detectVersion(db);
            if (v != oldVersion && v != -1) {
                ActivityUtils.logEvent(context, ActivityUtils.AnalyticsEvent.EXCEPTION,
                        "SQLiteException", "Different version given [" + oldVersion + "] than manual discover " + v + ", when updating to " + newVersion);
                Log.w("DatabaseHelper", "Discovered db version " + v + " is different than given by database: " + oldVersion + ". Trying to update with discovered version.");
                applyMigrations(db, v);
            } else {
                ActivityUtils.logEvent(context, ActivityUtils.AnalyticsEvent.EXCEPTION,
                        "SQLiteException", "Error updating from version " + oldVersion + " to " + newVersion);
                throw e;
            }
        }
    }

    /**
     * Applies every schema step from the given version up to the current one.
     */
    protected void applyMigrations(SQLiteDatabase db, int oldVersion) {

        // Cases have no break, so entering at oldVersion runs that step and every later one. For
        // example, 9 adds notes, image, UNIDAD, Categoria.list_id and Lista.orden. Versions 1 to 4
        // share the price step, while 14, higher or negative values run nothing.
        switch (oldVersion) {
            case 0:
                db.execSQL("create table Producto ( _id integer primary key autoincrement, nombre text not null, selected integer not null, lista integer not null, comprado integer not null, unidades float not null );");
            case 1:
            case 2:
            case 3:
            case 4:
                db.execSQL("ALTER TABLE Producto ADD COLUMN precio float");
            case 5:
                db.execSQL("create table Categoria ( _id integer primary key autoincrement, color intenger not null, orden integer not null, nombre text );");
                // Category id 0 matches the default 0 of Producto.categoria, added on the next
                // line, so existing products fall into it.
                db.execSQL(" INSERT INTO Categoria VALUES (0,0,0,'Default')");
                db.execSQL("ALTER TABLE Producto ADD COLUMN categoria INTEGER DEFAULT 0 ");
            case 6:
                db.execSQL("create table Lista ( _id integer primary key autoincrement, nombre text not null );");
                // List id 0 matches the default 0 of Categoria.list_id added in step 12, so
                // existing categories belong to this list.
                db.execSQL(" INSERT INTO Lista VALUES (0,'TuLista')");
            case 7:
                db.execSQL("ALTER TABLE Producto ADD COLUMN usymbol INTEGER DEFAULT 0 ");
            case 8:
                db.execSQL("ALTER TABLE Producto ADD COLUMN timesBought INTEGER DEFAULT -1 ");
                db.execSQL("ALTER TABLE Producto ADD COLUMN favorite INTEGER DEFAULT 0 ");
            case 9:
                db.execSQL("ALTER TABLE Producto ADD COLUMN notes TEXT ");
            case 10:
                db.execSQL("ALTER TABLE Producto ADD COLUMN image TEXT ");
            case 11:
                db.execSQL("create table UNIDAD ( _id integer primary key autoincrement, nombre text, acronimo text );");
            case 12:
                db.execSQL("ALTER TABLE Categoria ADD COLUMN list_id INTEGER DEFAULT 0 ");
            case 13:
                db.execSQL("ALTER TABLE Lista ADD COLUMN orden INTEGER DEFAULT 0 ");
            default:
                break;
        }
    }
}

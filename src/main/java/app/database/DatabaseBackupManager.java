package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import es.britevan.tulista.MainApplication;

import app.prefs.AppPreferences;

import util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

/**
 * DatabaseHelper tool for saving and retrieving database from/to SD Card.
 */
public class DatabaseBackupManager {

    public static final String TAG = "DatabaseBackupManager";

    /**
     * Null until the first instance is built. listBackupFiles dereferences it, so an instance must
     * be constructed first.
     */
    static File workingDir;
    /**
     * The constructor replaces this with a folder on external storage.
     */
    static File importedDir = new File(MainApplication.filesPath, "TuListaImported");

    private String folderName = null;
    private Context context;
    AppPreferences preferences;

    public DatabaseBackupManager(Context context) {
        this.context = context;
        this.preferences = AppPreferences.getInstance(context);
        try {
            String pkgName = context.getPackageName();
            // Last segment of the package name, e.g. "a.b.tulistapro" gives "tulistapro", which
            // maps to "TuListaPro". A name with no dot is used whole.
            folderName = pkgName.substring(pkgName.lastIndexOf('.') + 1);
            if (folderName.equals("tulistapro")) {
                folderName = "TuListaPro";
            } else if (folderName.equals("tulista")) {
                folderName = "TuLista";
            }
        } catch (Exception e) {
            Log.w(TAG, "Some error happen getting name for working folder. ", e);
            // Falls back to the default folder so workingDir can still be built.
            folderName = "TuLista";
        }
        Log.d(TAG, "Working with folder " + folderName);
        workingDir = new File(Environment.getExternalStorageDirectory(), folderName);
        importedDir = new File(Environment.getExternalStorageDirectory(), folderName + "Imported");
        // Must follow the assignment of workingDir, which it reads.
        copyOldBackups();
    }

    /**
     * Checks that the file is a database with all the expected tables and columns.
     */
    public static boolean isValidDatabase(File file) {
        try {
            // Opened read-only, so checking a candidate file never changes it.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                // We ensure that all the columns of the tables exists on the
                // database (throwing exceptions)
                checkColumns(database, "Producto", ProductDbAdapter.allColumns);
                checkColumns(database, "Lista", ListDbAdapter.allColumns);
                checkColumns(database, "Categoria", CategoriaDbAdapter.ALL_COLUMNS);
            } finally {
                database.close();
            }
            return true;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Database file looks invalid " + e);
            return false;
        } catch (SQLiteException e) {
            Log.d(TAG, "Database file is invalid " + e);
            return false;
        } catch (Exception e) {
            Log.d(TAG, "Unexpected exception", e);
            return false;
        }
    }

    /**
     * Helper method to verify if a database file has all the columns required in the table. Throws
     * an IllegalArgumentException if a column expected is not found.
     *
     * @param database   Database object to be checked
     * @param tableName  Table to be checked
     * @param columnNames Table columns to check. An exception is thrown if any of its is not
     *                   present in the table.
     */
    private static void checkColumns(SQLiteDatabase database, String tableName, String[] columnNames) {
        // Selects all columns so the cursor exposes the table's column names. A missing table
        // throws SQLiteException and a missing column throws IllegalArgumentException;
        // isValidDatabase turns both into false.
        Cursor cursor = database.query(true, tableName, null, null, null, null, null, null, null);
        try {
            for (String columnName : columnNames) {
                cursor.getColumnIndexOrThrow(columnName);
            }
        } finally {
            cursor.close();
        }
    }

    private static void copySidecar(File source, File destination, String sufix) throws IOException {
        // The sidecar name is the file path plus the suffix, e.g. "lcdb" with "-wal" gives
        // "lcdb-wal". Absent sidecars are skipped.
        File sobj = new File(source.getAbsolutePath() + sufix);
        if (sobj.exists()) {
            File dobj = new File(destination.getAbsolutePath() + sufix);
            copyFile(sobj, dobj);
        }

    }

    /**
     * Simply copy a source file into another destination
     */
    private static void copyFile(File src, File dst) throws IOException {
        Log.d(TAG, "Coping file " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);

            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // We close all streams carefully
            try {
                // Each close is guarded on its own, so a null stream after a failed open, or a
                // failing close, does not skip the rest.
                inChannel.close();
            } catch (Exception ignore) {
            }
            try {
                inStream.close();
            } catch (Exception ignore) {
            }
            try {
                outChannel.close();
            } catch (Exception ignore) {
            }
            try {
                outStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    private static void deleteSidecar(File destination, String extension) {
        File dobj = new File(destination.getAbsolutePath() + extension);
        // The result is ignored; a missing sidecar is fine.
        dobj.delete();
    }

    /**
     * Method to save the database into the SdCard of the phone. Has to copy the internal file
     * databases into a new file in the SdCard.
     *
     * @param context Current context
     * @return <code>true</code>If the database has been exported in the
     * SdCard successfully,<code>false</code> otherwise.
     */
    public static boolean exportBackup(final Context context, File dir, String fileName) {
        Log.d(TAG, "Saving backup...");
        // Nothing on disk is touched when external storage is not mounted.
        if (!isSdMounted()) {
            Log.d(TAG, "SD is not present");
            return false;
        }
        // We obtain the path to the database file
        File dbFile = context.getDatabasePath("lcdb");
        Log.d(TAG, "DbFile " + dbFile);
        Log.d(TAG, "Database directory: " + dir);
        Log.d(TAG, "Media mounted: " + Environment.MEDIA_MOUNTED);

        try {
            // We create the file to copy the database into it.
            File exportDbFile = new File(dir, fileName);

            //We try to remove previous version
            if (dir.exists()) {
                FileUtils.deleteRecursive(dir);
            }
            // Recreates dir so the export file can be created in it.
            dir.mkdirs();

            // Vacuum runs only on an existing helper, since getInstance(null) gets no context. A
            // vacuum failure does not stop the backup.
            if (DatabaseHelper.isInstantiated()) {
                try {
                    // Do a vacuum before backup
                    DatabaseHelper helper = DatabaseHelper.getInstance(null);
                    helper.getWritableDatabase().execSQL("vacuum");
                } catch (Exception e) {
                    Log.w(TAG, "Error calling vacuum", e);
                }
            } else {
                Log.w(TAG, "Vacumm no ejecutado");
            }

            // Returns false when the file already exists; copyFile overwrites it anyway.
            exportDbFile.createNewFile();
            // Sidecars follow the main file and take its name plus a suffix, e.g. "x.tl-wal".
            // listBackupFiles skips these because they do not end in ".tl".
            copyFile(dbFile, exportDbFile);
            // Copy possible wal and shm files
            copySidecar(dbFile, exportDbFile, "-wal");
            copySidecar(dbFile, exportDbFile, "-shm");
            Log.d(TAG, "Database exported for backup: " + exportDbFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "IO error", e);
        } finally {
            // Runs on success and on failure, so a helper instance exists afterwards.
            DatabaseHelper.getInstance(context);
        }
        return false;
    }

    /**
     * Copies the backups of the old "TuLista" folder into the working folder when it does not exist yet.
     */
    private void copyOldBackups() {
        // Runs only when the folder is not "TuLista" and the new folder does not exist yet, so at
        // most once per new folder.
        if (!"TuLista".equals(folderName) && !workingDir.exists()) {
            Log.d(TAG, "Copying backup files of old path to new location...");
            File backupDir = new File(Environment.getExternalStorageDirectory(), "TuLista");
            if (backupDir.exists()) {
                try {
                    FileUtils.copy(backupDir, workingDir);
                } catch (Exception e) {
                    // Copy errors are only logged, and construction continues.
                    Log.w(TAG, "Error copying backup files to new location");
                }
            }
        }
    }

    /**
     * Restore the database from a backup.
     *
     * @param importFileBackup The database file to restore
     */
    private boolean restoreBackup(final File importFileBackup) {

        Log.d(TAG, "Restoring " + importFileBackup);
        if (!isSdMounted()) {
            return false;
        }
        if (importFileBackup != null) {
            // We obtain the path to the database file
            File dbFile = context.getDatabasePath("lcdb");
            try {
                if (!dbFile.exists()) {
                    // dbFile may not exist yet, so its parent directory is created for copyFile to
                    // write into.
                    File dir = new File(dbFile.getParent());
                    dir.mkdirs();
                }
                // Database restoration.
                copyFile(importFileBackup, dbFile);
                // We copy the sidecars
                deleteSidecar(dbFile, "-wal");
                // Both old sidecars are removed before copying, so the current database's journal
                // is never paired with the restored file. The backup's own sidecars, if any, take
                // their place.
                deleteSidecar(dbFile, "-shm");
                copySidecar(importFileBackup, dbFile, "-wal");
                copySidecar(importFileBackup, dbFile, "-shm");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Error coping database restored file", e);
            }
        }
        return false;
    }

    /**
     * Checks if SdCard is mounted
     *
     * @return <code>true</code> if the SDCard is mounted, <code>false</code>
     * otherwise.
     */
    public static boolean isSdMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public File getLatestBackup() {
        File[] dbFiles = listBackupFilesSorted();
        // Files are sorted oldest first by lastModified, so the last entry is the newest. null is
        // returned when there are none.
        if (dbFiles != null && dbFiles.length > 0) {
            // The last one is the newest file
            return dbFiles[dbFiles.length - 1];
        }
        return null;
    }

    /**
     * Return all ".tl" backups found.
     *
     * @return File array in the backup location of the application.
     */
    public File[] listBackupFiles() {
        // The backup file to be restored
        File[] dbFiles =
                // We obtain the directory of backups
                workingDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".tl");
                    }
                });
        // listFiles gives null when workingDir does not exist or is not a directory.
        return dbFiles;

    }

    /**
     * Return all ".tl" backups found and sorted from older to
     * newer.
     *
     * @return File array in the backup location of the application.
     */
    public File[] listBackupFilesSorted() {
        File[] dbFiles = listBackupFiles();
        if (dbFiles != null && dbFiles.length > 0) {
            Arrays.sort(dbFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Ascending by lastModified. Arrays.sort is stable, so equal times keep the
                    // listFiles order.
                    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                }
            });

        }
        return dbFiles;
    }

    public boolean importDatabase(String path) {
        // -1 means the file has the current layout. A positive value is the detected older schema
        // version.
        int oldVersion = -1;
        // The file has to exists and be valid
        boolean backuped = false;
        File file = new File(path);
        if (file.exists()) {
            backuped = isValidDatabase(file);
            if (!backuped) {
                // A file that fails the current-layout check is accepted only if an older version
                // is detected.
                oldVersion = DatabaseHelper.detectFileVersion(file);
                Log.d(TAG, "Database imported with an old version " + oldVersion);
                backuped = oldVersion > 0;
            }

            if (backuped) {
                // We close the connection to database to allow replacing the content and avoid
                // open connections.
                if (DatabaseHelper.isInstantiated()) {
                    // Closed so the database file can be overwritten without an open connection.
                    DatabaseHelper.getInstance(null).close();
                }
                // We restore the database from a backup copy
                backuped = restoreBackup(file);
            }
        }
        // A restored backup of an old version has to be upgraded
        if (backuped && oldVersion > 0) {

            // We update the version of backup before upgrading the database
            SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("lcdb")
                    .getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Writing the old version back lets needUpgrade(14) see the gap. For example,
            // oldVersion 10 gives true and then onUpgrade(database, 10, 14).
            database.setVersion(oldVersion);
            if (database.needUpgrade(14)) {
                Log.d(TAG, "Force update version ");
                // The helper afects the current connection to database
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                // Skips the manual upgrade when the helper's database already reports version 14.
                if (dbHelper.getReadableDatabase().getVersion() != 14) {
                    dbHelper.onUpgrade(database, oldVersion, 14);
                    // After updating the database we put the new version in it.
                    database.setVersion(14);
                }
            }
            database.close();
        }
        return backuped;

    }
}

/*
 * Creates, inspects and restores zipped backups of the app's database and images, either as a
 * queued background job or synchronously from an activity. A backup is staged in a cache folder
 * holding a database export, an images folder and a meta-info JSON. That folder is zipped into the
 * backup directory, and only then are the due date, the forceNext flag and the name suffix
 * updated. Readers validate a zip by its fixed entry paths and summarise it from the meta-info
 * entry through BackupInfo. Restoring first makes a forced undo backup, then unpacks the chosen
 * archive, records its database path in preferences and replaces the stored images.
 */
package es.britevan.tulista.backup;

import app.database.CategoriaDbAdapter;
import app.database.DatabaseBackupManager;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import es.britevan.tulista.MainApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import app.shoppinglist.StringRes;
import storage.ZipArchive;
import storage.ImageStorage;
import util.FileUtils;

public class BackupService extends JobIntentService {

    /**
     * Shared by all instances. It is set by forceNextBackup and cleared only after a backup is
     * zipped, so a failed attempt leaves it set for the next run.
     */
    private static boolean forceNext;
    private AppPreferences appPrefs;
    private ProductDbAdapter productAdapter;
    private CategoriaDbAdapter categoriaAdapter;
    private ListDbAdapter listAdapter;

    /**
     * Collaborators come from MainApplication's context rather than the service's own, which is
     * not yet attached while the constructor runs.
     */
    public BackupService() {
        Context context = MainApplication.getAppContext();
        appPrefs = AppPreferences.getInstance(context);
        productAdapter = ProductDbAdapter.getInstance(context);
        listAdapter = new ListDbAdapter(context);
        categoriaAdapter = new CategoriaDbAdapter(context);
    }

    /**
     * Copies the stream into the cache directory under filename with a 1 KiB buffer until read
     * returns -1, replacing any earlier file of that name. Returns null and creates nothing when
     * available() reports zero bytes up front. The caller owns and closes iStream; the output is
     * closed even if a write fails.
     */
    public static File writeStreamToFile(Context context, InputStream iStream, String filename) throws IOException {
        int bytesAvailable = iStream.available();
        Log.d("BackupService", "Bytes availables " +bytesAvailable);
        if (bytesAvailable > 0) {
            final File retval = new File(context.getCacheDir(), filename);
            OutputStream out = new FileOutputStream(retval);

            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = iStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                return retval;
            } finally {
                out.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Makes the next backup run even if the weekly interval hasn't passed.
     */
    public static void forceNextBackup() {
        forceNext = true;
    }

    private File createBackup(Context context, boolean forced) {
        File backupDir = getBackupDir();
        // The name uses the current suffix, so a suffix of 3 gives TuListaBck3.tlz. The suffix is
        // bumped only after a successful write, so the next backup gets a new name.
        File outputFile = new File(backupDir, "TuListaBck"+appPrefs.getLastBackupSuffix()+".tlz");
        File oldOutputFile = new File(backupDir, "TuListaBck"+appPrefs.getLastBackupSuffix()+".tl");
        File generated = generateBackupFile(context, forced, outputFile);
        // Once the new backup is written, the old-format backup is removed.
        if ((generated != null) && oldOutputFile.exists()) {
            oldOutputFile.delete();
        }

        return generated;
    }

    private File generateBackupFile(Context context, boolean forced, File outputFile) {
        File tmpFile = null;
        try {
            // Skips unless the caller forces it, forceNextBackup was called, or the weekly
            // interval has passed. Returning null here leaves forceNext and the suffix unchanged.
            if (!(forced || forceNext || isBackupDue())) {
                Log.d("BackupService", "Backup no time to generate.");
                return null;
            } else {
                Log.d("BackupService", "Creation of backup...");
            }

            String tmpPath = MainApplication.cachePath;
            tmpFile = new File(tmpPath, "TuListaBackupTmp");
            // The staging folder is reused, so an existing one is wiped to keep files from an
            // earlier run out of the zip.
            if (tmpFile.exists()) {
                FileUtils.deleteRecursive(tmpFile);
                tmpFile.mkdirs();
            }
            Log.d("BackupService", "Backup tmp folder: " + tmpFile.getAbsolutePath());
            // The lcdb export and the images subfolder form the layout that isValidBackupZip and
            // restoreFromFile later look for.
            File backupDirDatabase = new File(tmpFile, "database");
            DatabaseBackupManager.exportBackup(context, backupDirDatabase, "lcdb");
            File backupDirImages = new File(tmpFile, "images");
            ImageStorage.createImagesDir(backupDirImages);

            File jsonFile = new File(tmpFile, "meta-info");
            try {
                BackupInfo backupInfo = new BackupInfo();
                // Only callers passing forced=true are recorded as manual. Job runs and unforced
                // runBackup calls count as automatic.
                backupInfo.automatic = !forced;
                backupInfo.numberOfProducts = productAdapter.countAll();
                backupInfo.numberOfLists = listAdapter.countLists();
                backupInfo.numberOfCategories = categoriaAdapter.countCategorias();
                // Counts the entries in the app's images directory. Any exception in this block, a
                // null listing included, lands in the catch below.
                backupInfo.numberOfImages = ImageStorage.getImagesDir().list().length;
                backupInfo.versionName = MainApplication.versionName;
                backupInfo.dateText = DateFormat.getDateTimeInstance().format(new Date());
                backupInfo.writeToFile(jsonFile);
            } catch (Exception e) {
                Log.w("BackupService", "Error generating JSON file", e);
                jsonFile.delete();
            }
            // Construir ZIP.
            ZipArchive.zip(tmpFile, outputFile);
            Log.d("BackupService", "Generated backup: " + outputFile.getAbsolutePath());
            // deleteOnExit only schedules removal at VM exit; otherwise the staging folder is
            // wiped at the start of the next run.
            tmpFile.deleteOnExit();

            // These three updates happen only after the zip succeeded. An IOException earlier
            // returns null and leaves the due date, suffix and forceNext as they were.
            forceNext = false;
            markBackupDone();
            appPrefs.incrementBackupSuffix();

            return outputFile;
        } catch (IOException e) {
            Log.w("BackupService", "Unexpected error", e);
        }

        return null;
    }

    /**
     * Returns the summary from describeBackup, or null when the content is empty or isn't a valid
     * backup with meta-info. The cache copy is deleted afterwards.
     */
    public static String readBackupInfoFromUri(Context context, Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        File cachedCopy;
        try {
            cachedCopy = writeStreamToFile(context, stream, "tempFileForJson");
        } finally {
            stream.close();
        }
        // Null means available() reported nothing, so no cache copy exists to delete.
        if (cachedCopy == null) {
            return null;
        }
        String message = describeBackup(context, cachedCopy);
        cachedCopy.delete();
        return message;
    }

    /**
     * Builds one line per count, then the date and an automatic or manual line, for example 12
     * products, 3 lists, 0 images. The categories line is dropped when that count is negative,
     * which is the -1 default for meta-info without numberOfCategories. Returns null for an
     * invalid zip or unreadable meta-info.
     */
    public static String describeBackup(Context context, File file) {
        if (isValidBackupZip(file)) {
            BackupInfo backupInfo = BackupInfo.parse(file);
            if (backupInfo != null) {
                StringBuilder t = new StringBuilder();
                t.append(backupInfo.getNumberOfProducts());
                t.append(" ");
                t.append(context.getString(StringRes.backup_products));
                t.append("\n");
                t.append(backupInfo.getNumberOfLists());
                t.append(" ");
                t.append(context.getString(StringRes.backup_lists));
                t.append("\n");
                if (backupInfo.getNumberOfCategories() >= 0) {
                    t.append(backupInfo.getNumberOfCategories());
                    t.append(" ");
                    t.append(context.getString(StringRes.backup_categories));
                    t.append("\n");
                }
                t.append(backupInfo.getNumberOfImages());
                t.append(" ");
                t.append(context.getString(StringRes.backup_images));
                t.append("\n");
                if (backupInfo.getDateText() != null) {
                    t.append(backupInfo.getDateText());
                    t.append("\n");
                }
                if (backupInfo.isAutomatic()) {
                    t.append(context.getString(StringRes.backup_automatic));
                    t.append("\n");
                } else {
                    t.append(context.getString(StringRes.backup_manual));
                    t.append("\n");
                }

                return t.toString();

            }
        }

        return null;
    }

    public static File[] listBackupFiles() {
        // Matches both the current .tlz and the older .tl names. File.listFiles gives null if the
        // directory can't be read.
        return getBackupDir().listFiles((dir, name) -> { return name.endsWith(".tlz") || name.endsWith(".tl");});
    }

    private boolean isBackupDue() {
        // 3600000 * 24 * 7 is 604,800,000 ms, one week, and it fits in an int. A backup stored at
        // time T becomes due one week plus 1 ms later.
        return appPrefs.getBackupDate() + 3600000 * 24 * 7 < System.currentTimeMillis();
    }

    public static boolean isValidBackupUri(Activity activity, Uri uri) {
        // Judges validity only by the provider's display name ending in .tlz, ignoring case, so
        // Backup.TLZ passes; the content itself is never opened. A query failure or a missing name
        // gives false.
        Log.d("BackupService", "isValidBackupUri? Uri: " + uri);
        // The query, since it only applies to a single document, will only return
        // one row. There's no need to filter, sort, or select fields, since we want
        // all fields for one document.
        ContentResolver cr = activity.getContentResolver();
        Cursor cursor = null;
        // @see android.provider.OpenableColumns
        String displayName = null;
        try {
            cursor = cr.query(uri, null, null, null, null);
            // moveToFirst() returns false if the cursor has 0 rows. Very handy for
            // "if there's anything to look at, look at it" conditionals.
            if (cursor != null && cursor.moveToFirst()) {
                // Note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx != -1) {
                    displayName = cursor.getString(idx);
                    Log.d("BackupService", "isValid? Display Name: " + displayName);
                }
            }
        } catch (Exception e) {
            // Catch all exceptions to prevent any unhandled exceptions
            Log.e("BackupService", "Error querying URI metadata", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (displayName != null) {
            return displayName.toLowerCase().endsWith(".tlz");
        } else {
            Log.w("BackupService", "Could not retrieve display name for URI.");
            return false;
        }
    }

    /**
     * Checks only that three entries exist: the root folder, its database/lcdb file and the images
     * folder, mirroring what generateBackupFile stages. Entry contents are not read, and
     * unreadable or non-zip files yield false.
     */
    public static boolean isValidBackupZip(File file) {
        ZipFile zip = null;
        boolean valid = false;
        try {
            zip = new ZipFile(file);
            ZipEntry mainFolder = zip.getEntry("TuListaBackupTmp");
            ZipEntry dbFile = zip.getEntry("TuListaBackupTmp/database/lcdb");
            ZipEntry images = zip.getEntry("TuListaBackupTmp/images");
            valid = mainFolder != null && dbFile != null && images != null;
        } catch (IOException e) {
            Log.w("BackupService", "IOException validating zip file " + e);
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
            }
        }

        return valid;
    }

    public static File getBackupDir() {
        // All backups live under this directory, as does the UndoRestore folder made before a
        // restore.
        return new File(MainApplication.filesPath);
    }

    public static void performBackup(Context context) {
        // Work is queued under job id 1000 and later run by onHandleWork on the job's background
        // thread, so this returns at once.
        Log.d("BackupService", "performBackup(): enqueueWork...");
        // Launches Service.
        JobIntentService.enqueueWork(context, BackupService.class, 1000, new Intent(context, BackupService.class));
    }

    private void markBackupDone() {
        // isBackupDue adds a week to this stored time.
        appPrefs.setBackupDate(System.currentTimeMillis());
    }

    // WAY 1: JobService for generate backup in background
    @Override
    protected void onHandleWork(@NonNull Intent work) {
        // Job runs are never forced, so they only produce a backup when it is due or after
        // forceNextBackup. The service's application context is used when MainApplication has
        // none.
        Log.d("BackupService", "Run as a JobService.");
        Context context = MainApplication.getAppContext();
        if (context == null) {
            createBackup(getApplicationContext(), false);
        } else {
            createBackup(context, false);
        }
    }

    // region Methods for regular backup
    // WAY 2: If this method is called it will be executed from the app for usual backup, will wait
    //        the thread until be finished.
    public File runBackup(Activity activity, boolean forced) {
        // Runs on the calling thread and returns the zip. It returns null when no backup is due or
        // on an I/O failure.
        Log.d("BackupService", "Run as application.");
        return createBackup(activity, forced);
    }
    public boolean restoreFromUri(Activity activity, Uri uri) throws BackupException, IOException {
        // Defaults to .tlz so the copy is treated as a zipped backup.
        return restoreFromUri(activity, uri, ".tlz");
    }

    /**
     * The suffix decides how restoreFromFile treats the copy. .tlz is validated and unpacked; any
     * other suffix is taken as a raw database file. Empty content returns false.
     */
    public boolean restoreFromUri(Activity activity, Uri uri, String suffix) throws BackupException, IOException {
        Log.d("BackupService", "Restoring from Uri: " + uri.getScheme());
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        File importedFile;
        try {
            // The suffix ends up in the cache file name, which is how restoreFromFile chooses
            // between the zip path and the raw-database path.
            importedFile = writeStreamToFile(activity, stream, "importedContent"+suffix);
        } finally {
            stream.close();
        }
        if (importedFile == null) {
            return false;
        }
        return restoreFromFile(activity, importedFile);
    }

    public boolean restoreFromFile(Activity activity, File zipFile) throws BackupException, IOException {
        boolean isZipFile = false;
        // Only .tlz names are validated, and an invalid one returns false before anything changes.
        // Any other name skips validation and is treated as a raw database.
        if (zipFile.getName().endsWith(".tlz")) {
            if (isValidBackupZip(zipFile)) {
                isZipFile = true;
            } else {
                return false;
            }
        }

        // Only one undo backup is kept, because the folder is emptied and refilled on each
        // restore.
        File undoBackupDir = new File(getBackupDir(), "UndoRestore");
        if (undoBackupDir.exists()) {
            FileUtils.deleteRecursive(undoBackupDir);
        }
        if (!undoBackupDir.exists()) {
            undoBackupDir.mkdirs();
        }
        String undoBackupFileName = "TuListaBackup_"+System.currentTimeMillis()+".tlz";
        // Current data is saved before anything is overwritten. Because it is forced, this also
        // resets the due date, clears forceNext and bumps the name suffix. A null result aborts
        // with BackupException before images are touched.
        File backedupFile = generateBackupFile(activity, true, new File(undoBackupDir,
                undoBackupFileName));
        if (backedupFile == null) {
            throw new BackupException("Backup not generated even with forced flag.");
        }
        Log.d("BackupService", "Backup for restore done. File " + undoBackupFileName);

        if (isZipFile) {
            // Unpacks into a fresh in-temp cache folder. The folder is left in place, since the
            // path recorded below points into it.
            File tempFolder = new File(activity.getCacheDir(), "in-temp");
            if (tempFolder.exists()) {
                FileUtils.deleteRecursive(tempFolder);
            }
            tempFolder.mkdirs();
            ZipArchive.unzip(zipFile, tempFolder);
            File mainBackupDir = new File(tempFolder, "TuListaBackupTmp");
            File backupDirDatabase = new File(mainBackupDir, "database");
            File backedupDb = new File(backupDirDatabase, "lcdb");
            // A zip whose lcdb is missing or not a plain file returns false. By then the undo
            // backup exists, but images are untouched.
            if (!backedupDb.isFile()) {
                Log.w("BackupService", "Found invalid database in backup.");
                return false;
            }
            // Only the path is stored in preferences; this method does not replace the live
            // database.
            appPrefs.setBackupRestore(backedupDb.getAbsolutePath());
            File backupDirImages = new File(mainBackupDir, "images");
            // Images are replaced wholesale: the stored ones are cleared, then the backup's are
            // copied in.
            ImageStorage.clearImages();
            ImageStorage.copyImages(backupDirImages);
        } else {
            // A raw database file brings no images, so the stored images are cleared and the
            // file's own path is recorded.
            ImageStorage.clearImages();
            appPrefs.setBackupRestore(zipFile.getAbsolutePath());
        }

        return true;
    }

    public boolean restoreFromPath(Activity activity, String filepath) throws BackupException, IOException {
        return restoreFromFile(activity, new File(filepath));
    }
    // endregion

    public static class BackupInfo {
        /**
         * These fields hold the counts and labels stored as meta-info JSON inside each zip. Their
         * names match the keys that toJson writes and parse reads.
         */
        boolean automatic;
        int numberOfProducts;
        int numberOfLists;
        /**
         * -1 marks an unknown count. It is kept when meta-info has no numberOfCategories key and
         * tells describeBackup to omit that line.
         */
        int numberOfCategories = -1;
        int numberOfImages;
        String versionName;
        String dateText;

        public BackupInfo() {
            // Default constructor for writting JSON.
        }

        /**
         * Reads TuListaBackupTmp/meta-info straight from the zip without unpacking it. Returns
         * null when the file is missing, the entry is absent or has a zero or unknown size, or an
         * IOException occurs. Unknown keys are skipped and absent ones keep their defaults.
         */
        public static BackupInfo parse(File file) {
            if (file.exists() && file.isFile()){
                ZipFile zip = null;
                BackupInfo retval = null;
                try {
                    zip = new ZipFile(file);
                    ZipEntry metaInfoEntry = zip.getEntry("TuListaBackupTmp/meta-info");
                    if (metaInfoEntry != null && metaInfoEntry.getSize() > 0) {
                        BackupInfo info = new BackupInfo();
                        InputStream is = zip.getInputStream(metaInfoEntry);
                        Reader reader = new InputStreamReader(new BufferedInputStream(is));
                        JsonReader json = new JsonReader(reader);
                        json.beginObject();
                        // Read all fields.
                        while (json.hasNext()) {
                            String name = json.nextName();
                            if (name.equals("automatic")) {
                                info.automatic = json.nextBoolean();
                            } else if (name.equals("numberOfImages")) {
                                info.numberOfImages = json.nextInt();
                            } else if (name.equals("numberOfLists")) {
                                info.numberOfLists = json.nextInt();
                            } else if (name.equals("numberOfProducts")) {
                                info.numberOfProducts = json.nextInt();
                            } else if (name.equals("numberOfCategories")) {
                                info.numberOfCategories = json.nextInt();
                            } else if (name.equals("versionName")) {
                                info.versionName = json.nextString();
                            } else if (name.equals("dateText")) {
                                info.dateText = json.nextString();
                            } else {
                                json.skipValue();
                            }
                        }
                        json.endObject();
                        json.close();
                        reader.close();
                        retval = info;
                    }
                } catch (IOException e) {
                    Log.w("BackupService", "IOException reading json from  zip file " + e);
                } finally {
                    try {
                        if (zip != null) {
                            zip.close();
                        }
                    } catch (IOException e) {
                    }
                }
                return retval;
            }
            return null;
        }

        public String getDateText() {
            return dateText;
        }

        public int getNumberOfCategories() {
            return numberOfCategories;
        }

        public int getNumberOfImages() {
            return numberOfImages;
        }

        public int getNumberOfLists() {
            return numberOfLists;
        }

        public int getNumberOfProducts() {
            return numberOfProducts;
        }

        public boolean isAutomatic() {
            return automatic;
        }

        public String toJson() throws JSONException {
            // org.json drops a key whose value is null, so a missing versionName or dateText is
            // absent from the JSON and parse leaves it null.
            JSONObject jsonData = new JSONObject();
            jsonData.put("automatic", automatic);
            jsonData.put("numberOfProducts", numberOfProducts);
            jsonData.put("numberOfLists", numberOfLists);
            jsonData.put("numberOfImages", numberOfImages);
            jsonData.put("numberOfCategories", numberOfCategories);
            jsonData.put("versionName", versionName);
            jsonData.put("dateText", dateText);
            return jsonData.toString();
        }

        public void writeToFile(File file) throws FileNotFoundException, JSONException {
            // PrintWriter creates or truncates the file and throws FileNotFoundException if it
            // can't be created.
            PrintWriter writter = new PrintWriter(file);
            writter.write(toJson());
            writter.flush();
            writter.close();
        }
    }
}

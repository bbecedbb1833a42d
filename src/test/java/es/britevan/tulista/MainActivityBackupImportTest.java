/*
 * Robolectric tests that either make raw copies of the database in the legacy external folder or
 * point the pending-restore preference at a file, then start MainActivity again and check the
 * resulting toast and product count.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import app.database.DatabaseHelper;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's start: the first-run import of a legacy backup and the pending restore. */
public class MainActivityBackupImportTest extends AppTest {

    /**
     * Context for the database helper, the preferences and the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // As on a phone: external storage is mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A raw copy of the database, as the old versions wrote to external storage. */
    private File copyDatabase(File dir, String name) throws Exception {
        // Closes the database so its file is complete before the raw copy; Files.copy fails if the
        // target already exists, so each name is used once.
        DatabaseHelper.getInstance(app).close();
        File copy = new File(dir, name);
        Files.copy(app.getDatabasePath("lcdb").toPath(), copy.toPath());
        return copy;
    }

    @Test
    public void theFirstRunOnADeviceImportsTheNewestLegacyBackup() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        File legacy = new File(Environment.getExternalStorageDirectory(), "TuLista");
        legacy.mkdirs();
        // The newer copy holds 8 products and the older one, a minute older, holds 7, while the
        // live database is cut to 6; ending with 8 shows the newest copy was imported.
        File newest = copyDatabase(legacy, "TuListaBck2.tl");
        ProductDbAdapter.getInstance().deleteProduct(1);
        File older = copyDatabase(legacy, "TuListaBck1.tl");
        older.setLastModified(newest.lastModified() - 60000);
        ProductDbAdapter.getInstance().deleteProduct(2);
        assertEquals(6, ProductDbAdapter.getInstance().countAll());

        // Marking the device as on its first execution makes the next start look for a legacy
        // backup.
        AppPreferences.getInstance(app).setFirstDeviceExecution(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Your previous data was imported", ShadowToast.getTextOfLatestToast());
        assertEquals(8, ProductDbAdapter.getInstance().countAll());
    }

    @Test
    public void aPendingRestoreThatFailsIsReportedOnceAndTheDefaultDataIsFilled() {
        AppPreferences settings = AppPreferences.getInstance(app);
        settings.setFirstDeviceExecution(false);
        // The pending restore points at a file that does not exist; the start reports it by name,
        // clears the preference so it is not reported again, and fills the 8 default products.
        settings.setBackupRestore(new File(app.getCacheDir(), "missing.tl").getAbsolutePath());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Error restoring the backup missing.tl", ShadowToast.getTextOfLatestToast());
        assertNull(settings.getBackupRestore());
        assertEquals(8, ProductDbAdapter.getInstance().countAll());
    }
}

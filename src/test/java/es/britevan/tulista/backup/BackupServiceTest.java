/*
 * Robolectric tests of BackupService's automatic, forced and refused backups, run with external
 * storage mounted before each test. Stopping MainActivity enqueues job 1000 only while the
 * auto-backup preference is on. The job's work writes a .tlz backup, then skips the next run until
 * the data changes. Forced backups rotate over five file names and remove the legacy .tl file. A
 * zip without the database, or an empty file, is refused without leaving an undo folder or a
 * pending restore in AppPreferences. Backups are looked for in MainApplication.filesPath, and
 * preferences are read through the AppPreferences singleton.
 */
package es.britevan.tulista.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import es.britevan.tulista.AppTest;
import es.britevan.tulista.MainActivity;
import es.britevan.tulista.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class BackupServiceTest extends AppTest {

    /**
     * The Robolectric application, used as the Context for preferences, the job scheduler and the
     * cache folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // As on a phone: external storage is mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void stopOfMainActivityEnqueuesTheJobThatWritesWhenDueOrAfterAChange() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // With auto backups off, a full stop of MainActivity must leave no pending job with id
        // 1000.
        AppPreferences.getInstance(app).setAutoBackups(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        assertNull(shadowOf(scheduler).getPendingJob(1000));

        AppPreferences.getInstance(app).setAutoBackups(true);
        // The activity goes through restart and stop again, so that its stop runs once more with
        // the preference now on.
        main.restart().resume().pause().stop();
        assertNotNull(shadowOf(scheduler).getPendingJob(1000));

        // The job's work, run as JobIntentService runs it on its worker thread.
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        // The same intent serves all three runs, so only the stored state decides whether each run
        // writes.
        Intent work = new Intent(app, BackupService.class);
        service.onHandleWork(work);
        // The first automatic backup takes suffix 1 in the files folder.
        File first = new File(MainApplication.filesPath, "TuListaBck1.tlz");
        assertTrue(BackupService.isValidBackupZip(first));
        // describeBackup gives one line for each count: products, lists, categories and images, as
        // MainActivity's setup leaves the database.
        assertTrue(BackupService.describeBackup(app, first).startsWith("8 products\n1 lists\n5 categories\n0 images\n"));
        // The description's last line names the kind of backup, here an automatic one.
        assertTrue(BackupService.describeBackup(app, first).endsWith("Automatic backup\n"));

        // Written a moment ago and nothing changed: not due.
        service.onHandleWork(work);
        File second = new File(MainApplication.filesPath, "TuListaBck2.tlz");
        assertFalse(second.exists());

        // Adding a product is a change, so the next run is due again and writes the next name,
        // TuListaBck2.
        ProductDbAdapter.getInstance().insertProduct("Tea", 0);
        service.onHandleWork(work);
        assertTrue(second.isFile());
    }

    @Test
    public void forcedBackupsRotateOverFiveNamesAndReplaceTheOldFormat() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File legacy = new File(MainApplication.filesPath, "TuListaBck1.tl");
        assertTrue(legacy.createNewFile());
        BackupService service = new BackupService();
        // Six forced runs go over five names, so the names wrap around: five files remain and the
        // stored last suffix ends at 2, not 6.
        for (int i = 0; i < 6; i++) {
            service.runBackup(activity, true);
        }
        // The legacy .tl backup is removed once forced backups in the .tlz format are written.
        assertFalse(legacy.exists());
        assertEquals(5, BackupService.listBackupFiles().length);
        assertEquals(2, AppPreferences.getInstance(app).getLastBackupSuffix());
    }

    @Test
    public void aZipWithoutTheDatabaseIsRefusedBeforeAnythingChanges() throws Exception {
        File zip = new File(app.getCacheDir(), "broken.tlz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds the top folder and the images folder but no database entry, which is
            // enough for it to be refused.
            out.putNextEntry(new ZipEntry("TuListaBackupTmp/"));
            out.putNextEntry(new ZipEntry("TuListaBackupTmp/images/"));
        }
        assertFalse(BackupService.isValidBackupZip(zip));
        assertNull(BackupService.describeBackup(app, zip));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(new BackupService().restoreFromFile(activity, zip));
        // Neither an UndoRestore folder nor a recorded restore may exist afterwards, so the
        // refusal comes before current data is moved aside.
        assertFalse(new File(MainApplication.filesPath, "UndoRestore").exists());
        assertNull(AppPreferences.getInstance(app).getBackupRestore());
    }

    @Test
    public void anEmptyFileIsNoBackupAndRestoresNothing() throws Exception {
        File empty = new File(app.getCacheDir(), "empty.tlz");
        assertTrue(empty.createNewFile());
        // The empty file is offered through the app's FileProvider authority, so the Uri path is
        // tested rather than the File one.
        Uri uri = FileProvider.getUriForFile(app, "es.britevan.tulista.provider", empty);
        // An empty file gives no backup info, so it is null rather than a description with zero
        // counts.
        assertNull(BackupService.readBackupInfoFromUri(app, uri));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(new BackupService().restoreFromUri(activity, uri));
        assertNull(AppPreferences.getInstance(app).getBackupRestore());
    }
}

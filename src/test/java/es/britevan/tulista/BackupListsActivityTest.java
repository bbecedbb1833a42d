/*
 * Drives the backup screen under Robolectric. The tests cover making backups, the badge on the
 * newest backup, restoring from a row, sharing through the FileProvider, importing a picked file
 * and the hidden folder label. Each backup runs on a thread named backup-thread, so backUp waits
 * for that thread and then drains the main looper before the list is read. External storage is
 * mounted before every test, and AppTest drops the app's singletons afterwards, so each test
 * starts with fresh data.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import storage.ImageStorage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class BackupListsActivityTest extends AppTest {

    /**
     * JUnit builds a new instance for each test, so this field holds that test's own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // As on a phone: external storage is mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen and presses "Backup". */
    private BackupListsActivity openAndBackUp() throws InterruptedException {
        BackupListsActivity screen = Robolectric.buildActivity(BackupListsActivity.class).setup().get();
        backUp(screen);
        return screen;
    }

    /** Presses "Backup" and waits for the backup thread, then for the UI thread's reload of the list. */
    private static void backUp(BackupListsActivity screen) throws InterruptedException {
        screen.findViewById(R.id.backupButton).performClick();
        // Advances the main looper by 500 ms of simulated time so the work posted by the click
        // runs and the backup thread exists before the loop looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Joins every thread named backup-thread except the test's own. This makes sure the backup
        // file is complete before the final idle runs the list reload on the UI thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && "backup-thread".equals(thread.getName())) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(BackupListsActivity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // Asking the adapter with a null convertView builds a new row view for that position, so
        // rows can be inspected and clicked without the ListView laying them out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void pressOk() {
        // Presses the positive button of the alert shown last, then runs whatever that posted to
        // the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupChangeRestoreAndStartAgainShowsTheOldData() throws Exception {
        // MainActivity is set up first, as in the app, before the settings screen opens the backup
        // screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.viewBackupClick(null);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(BackupListsActivity.class.getName(), open.getComponent().getClassName());

        // One picture is placed in the images folder so the backup counts 1 image.
        // createImageFolder has to run before the write can succeed.
        File picture = new File(ImageStorage.getImagesDir(), "IMG_1_.jpg");
        ImageStorage.createImageFolder();
        Files.write(picture.toPath(), new byte[] {1, 2});
        // The first backup comes from openAndBackUp and the second from backUp, so the screen
        // lists two files, TuListaBck1.tlz and TuListaBck2.tlz.
        BackupListsActivity screen = openAndBackUp();
        backUp(screen);
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = row(screen, 0);
        View other = row(screen, 1);
        // The test accepts either row order: when row 0 is the first backup, the two views are
        // swapped so that row always holds TuListaBck2.tlz, the newest.
        if (((TextView) row.findViewById(R.id.nameView)).getText().toString().equals("TuListaBck1.tlz")) {
            View newest = other;
            other = row;
            row = newest;
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.newestBadge).getVisibility());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.newestBadge).getVisibility());
        assertEquals("TuListaBck2.tlz", ((TextView) row.findViewById(R.id.nameView)).getText().toString());
        // The details lines report the backup's contents: 8 products, 1 list, 5 categories and the
        // one picture written above.
        assertTrue(((TextView) row.findViewById(R.id.detailsView)).getText().toString()
                .startsWith("8 products\n1 lists\n5 categories\n1 images\n"));

        // Deleting product 1 and swapping the picture for another make the current data differ
        // from the backup, so the restore can be seen to undo both changes.
        ProductDbAdapter.getInstance().deleteProduct(1);
        assertEquals(7, ProductDbAdapter.getInstance().countAll());
        picture.delete();
        File added = new File(ImageStorage.getImagesDir(), "IMG_2_.jpg");
        Files.write(added.toPath(), new byte[] {3});

        // Restoring asks for confirmation. After OK the screen finishes and starts MainActivity,
        // and the test later builds MainActivity from that same intent.
        row.findViewById(R.id.recoverButton).performClick();
        pressOk();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Before MainActivity runs, the files are already back: one entry exists in UndoRestore,
        // the old picture is restored and the added one is gone.
        assertEquals(1, new File(MainApplication.filesPath, "UndoRestore").list().length);
        assertTrue(picture.isFile());
        assertFalse(added.exists());

        // Only once MainActivity starts from the restart intent does the product count return to 8
        // and the pending restore in preferences become null.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals(8, ProductDbAdapter.getInstance().countAll());
        assertNull(AppPreferences.getInstance(app).getBackupRestore());
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        // The system's chooser, which the screen checks for before starting it.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Registering the component alone does not make ACTION_CHOOSER resolve. The intent filter
        // with the default category is what lets the lookup find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);

        BackupListsActivity screen = openAndBackUp();
        row(screen, 0).findViewById(R.id.shareButton).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/octet-stream", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri names the first backup under the TuLista folder through the provider
        // authority, not as a file path.
        assertEquals("content://es.britevan.tulista.provider/files/TuLista/TuListaBck1.tlz", uri.toString());
    }

    @Test
    public void importAPickedBackupShowsItsSummaryThenRestoresAndRestarts() throws Exception {
        BackupListsActivity screen = openAndBackUp();
        File picked = new File(app.getCacheDir(), "picked.tlz");
        // A copy of the fresh backup goes into the cache folder and is handed back as a
        // FileProvider content uri, the kind of uri a document picker returns.
        Files.copy(new File(MainApplication.filesPath, "TuListaBck1.tlz").toPath(), picked.toPath());

        screen.findViewById(R.id.importButton).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Intent result = new Intent().setData(FileProvider.getUriForFile(app, "es.britevan.tulista.provider", picked));
        // Delivering the uri as an OK result makes the screen read the file and show its summary
        // in an alert before anything is restored.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The counts come from the picked file, which the test expects to hold 0 products and 1
        // list. Passing the summary as the assertion message shows the full text on failure.
        assertTrue(summary, summary.startsWith("0 products\n1 lists\n"));

        pressOk();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        String pending = AppPreferences.getInstance(app).getBackupRestore();
        // Confirming an import does not restore at once. It restarts MainActivity and leaves a
        // pending restore in preferences: a path ending in in-temp/TuListaBackupTmp/database/lcdb.
        assertTrue(pending, pending.endsWith("in-temp/TuListaBackupTmp/database/lcdb"));
    }

    @Test
    public void aPickedFileNotNamedTlzIsRefused() throws Exception {
        BackupListsActivity screen = Robolectric.buildActivity(BackupListsActivity.class).setup().get();
        File picked = new File(app.getCacheDir(), "notes.txt");
        Files.write(picked.toPath(), "milk".getBytes());
        screen.findViewById(R.id.importButton).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Intent result = new Intent().setData(FileProvider.getUriForFile(app, "es.britevan.tulista.provider", picked));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
        // A picked file whose name does not end in .tlz is refused with a toast, and no summary
        // dialog appears.
        assertEquals("Invalid backup file.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tappingTheLabelThreeTimesShowsTheFolder() {
        BackupListsActivity screen = Robolectric.buildActivity(BackupListsActivity.class).setup().get();
        TextView label = screen.findViewById(R.id.tapCounter);
        String title = label.getText().toString();
        // Two taps leave the title unchanged; the third replaces it with the app's files path.
        label.performClick();
        label.performClick();
        assertEquals(title, label.getText().toString());
        label.performClick();
        assertEquals(MainApplication.filesPath, label.getText().toString());
    }

    @Test
    public void theBackupLeavesTheUiThreadFree() throws Exception {
        BackupListsActivity screen = openAndBackUp();
        // The test itself runs off the backup thread, and after the wait exactly one backup row is
        // listed.
        assertNotEquals("backup-thread", Thread.currentThread().getName());
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}

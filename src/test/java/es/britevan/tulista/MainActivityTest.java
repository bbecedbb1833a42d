/*
 * Robolectric tests of MainActivity and application start-up: first-run data and dialogs, the
 * theme, the navigation drawer, back handling, the clipboard list offer, and moving old files out
 * of external storage. start builds the activity through setup and runs the main looper so posted
 * work is done. startAgain marks help and change log as seen first, so neither gets in the way.
 * The controller is kept so a test can pause, resume or refocus the same activity.
 */
package es.britevan.tulista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import app.shoppinglist.ShoppingListFormatter;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts with the help and the change log already seen, as on any start after the first. */
    private MainActivity startAgain() {
        AppPreferences prefs = AppPreferences.getInstance(MainApplication.getAppContext());
        prefs.setHelpShowed(true);
        prefs.setLastChangelogVersionCode(1);
        return start();
    }

    @Test
    public void firstStartFillsDataOpensHelpAndChangeLogAndSchedulesReminders() {
        MainActivity activity = start();

        assertTrue(new File(MainApplication.filesPath, "Pictures").isDirectory());
        // The first start fills the default data, 8 products with 4 of them selected in list 0,
        // and creates the Pictures folder under the app's files path.
        assertEquals(4, ProductDbAdapter.getInstance().countSelectedInList(0));
        assertEquals(8, ProductDbAdapter.getInstance().countAll());
        // It also opens the help screen and the change log dialog, whose text mentions 1.0, and
        // counts one execution.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) changeLog.findViewById(R.id.changelog_text)).getText().toString().contains("1.0"));
        assertEquals(1, AppPreferences.getInstance(activity).getExecutions());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Reminders are not set during start: the two alarms appear only after 5 seconds of
        // main-looper time have run.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void themeComesFromPreferences() {
        AppPreferences.getInstance(MainApplication.getAppContext()).setTheme("BLUE");
        MainActivity activity = startAgain();
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The BLUE theme name in preferences makes colorPrimary resolve to the blue colour; no
        // dialog appears because startAgain marked everything seen.
        assertEquals(activity.getColor(R.color.blue), primary.data);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerShowsListsAndSwitchesTheActiveOne() {
        MainActivity activity = startAgain();
        // A second list with one selected product is added without the activity knowing, so the
        // drawer is asked to refresh and the pause and resume make it reload.
        long other = new ListDbAdapter(activity).insertList("Party");
        ProductDbAdapter.getInstance().insertProduct("Cake", true, true, 1f, 8f, 0, other, 0, false);
        MainActivity.requestDrawerRefresh();
        controller.pause().resume();
        ListView drawer = activity.findViewById(R.id.left_drawer);

        // A new list is placed first (orden -1).
        View party = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Party", ((TextView) party.findViewById(R.id.drawer_title)).getText().toString());
        // Party shows 1/1 for its single product Cake; the default list, now at position 2, shows
        // 0/4.
        assertEquals("1/1", ((TextView) party.findViewById(R.id.drawer_count)).getText().toString());
        View first = drawer.getAdapter().getView(2, null, drawer);
        assertEquals("0/4", ((TextView) first.findViewById(R.id.drawer_count)).getText().toString());

        // Picking Party stores it as the active list and, after the main looper runs, the pager's
        // first page is titled Party and its list holds only Cake.
        drawer.performItemClick(party, 1, drawer.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, AppPreferences.getInstance(activity).getListActive());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Party", pager.getAdapter().getPageTitle(0));
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity activity = startAgain();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        Class<?>[] screens = {CrudListsActivity.class, CrudCategoryActivity.class, CrudUnitsActivity.class,
                PreferencesActivity.class, FeedBackActivity.class, AboutActivity.class, HelpActivity.class};
        int[] positions = {0, 2, 3, 4, 5, 6, 7}; // 1 is the list TuLista
        for (int i = 0; i < screens.length; i++) {
            // Each click is made with no view, since only the position decides; each started
            // intent is taken before the next click so they are checked in order.
            drawer.performItemClick(null, positions[i], 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void backReturnsToFirstPageThenExitsOnSecondPress() {
        MainActivity activity = startAgain();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Back from any page but the first returns to page 0; on page 0 the first press only warns
        // with a toast and the second press finishes.
        pager.setCurrentItem(1, false);
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copiedSharedListIsOfferedForImport() {
        MainActivity activity = startAgain();
        // The shared text of list 0 is taken from the send intent shareList starts, so the
        // clipboard holds exactly what the app itself shares.
        ShoppingListFormatter.getInstance().shareList(0, activity);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("list", text));

        // Resuming and regaining focus makes the activity read the clipboard: the list is offered
        // in a dialog quoting its Milk row, and the clipboard is left holding empty text.
        controller.pause().resume().windowFocusChanged(true);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("| 6.0 l ; Milk"));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Confirming the offer starts ImportActivity with the unchanged text once the main looper
        // runs.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent imp = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), imp.getComponent().getClassName());
        assertEquals(text, imp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherCopiedTextIsNotOffered() {
        MainActivity activity = startAgain();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "Call Ann at five\nthen buy stamps"));

        // Text that is not a shared list brings no dialog and stays on the clipboard unchanged.
        controller.pause().resume().windowFocusChanged(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Call Ann at five\nthen buy stamps", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void oldFilesMoveOnTheFirstStartThatCanWriteTheOldFolder() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // An old backup file is placed in the old folder of a directory that later serves as
        // external storage.
        File sdcard = new File(app.getCacheDir().getParentFile(), "sdcard");
        File old = new File(sdcard, "TuLista/TuListaBck1.tlz");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File(sdcard, "not-yet").toPath()); // no write access
        // The first onCreate cannot reach the old folder, so nothing moves; once external storage
        // points at the real directory, the next onCreate moves the file into the app's files path
        // and removes the original.
        app.onCreate();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        app.onCreate();
        assertTrue(new File(MainApplication.filesPath, "TuListaBck1.tlz").isFile());
        assertFalse(old.exists());
    }
}

/*
 * Tests the settings screen reached from the main screen's drawer, and what its choices change on
 * the main screen. openPreferences builds MainActivity, advances the main looper, taps the drawer
 * entry, checks request code 5, stops the main screen and builds PreferencesActivity from the
 * captured intent. backToMain finishes that screen, delivers a canceled result to the main
 * activity and restarts it, as Android does on return. Both helpers share the main controller
 * field, so backToMain is valid only after openPreferences. The tests check saved preferences,
 * reminder alarms and their notification, the personal background, a theme change that restarts
 * the main screen, and the backups button.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.prefs.AppPreferences;
import app.shoplist.text.BackgroundImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Settings screen, opened from the main screen's drawer (Preferences, request 5), and the reminders it sets. */
public class PreferencesActivityTest extends AppTest {

    /**
     * Controller for the main screen; set by openPreferences and reused by backToMain, including
     * across the second round trip in the background test.
     */
    private ActivityController<MainActivity> main;

    /** Starts the app, then taps the drawer entry that many rows from the end (4 = Preferences). */
    static ShadowActivity.IntentForResult openFromDrawer(MainActivity activity, int fromEnd) {
        // Clearing first ensures the intent returned below is the one started by this click.
        shadowOf(activity).clearNextStartedActivities();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The position is counted from the end of the drawer adapter; for example, with 10 entries
        // and fromEnd 4 the click goes to position 6.
        int pos = drawer.getAdapter().getCount() - fromEnd;
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, drawer.getAdapter().getItemId(pos));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private PreferencesActivity openPreferences() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Six seconds of looper time lets delayed work posted during startup run before the drawer
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ShadowActivity.IntentForResult started = openFromDrawer(main.get(), 4);
        assertEquals(5, started.requestCode);
        // Clears what the main screen started on the way, so later checks of its started
        // activities, such as the theme restart, see only new launches.
        shadowOf(main.get()).clearNextStartedActivities();
        // Pausing and stopping the main screen mirrors it being covered by settings; backToMain
        // resumes from this state.
        main.pause().stop();
        return Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
    }

    /** Back from the settings screen to the main screen, as Android does after finish(). */
    private MainActivity backToMain(PreferencesActivity prefs) {
        prefs.finish();
        // Robolectric matches this intent to the drawer's request by its target component, so the
        // main screen receives request 5 with RESULT_CANCELED and no data.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), PreferencesActivity.class), Activity.RESULT_CANCELED, null);
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main.get();
    }

    @Test
    public void textSizeAndDecimalsAreSavedAndAppliedToTheList() {
        PreferencesActivity prefs = openPreferences();
        // The total view is captured before the changes; reading the same object after the return
        // shows the main screen updated its existing views.
        TextView total = main.get().findViewById(R.id.total_value);
        assertEquals("11.70", total.getText().toString());
        prefs.findViewById(R.id.rdNoDecimals).performClick();
        // Each click stores its value at once, with no separate save step, as the assertions right
        // after show.
        prefs.findViewById(R.id.rdTimeAsc).performClick();
        AppPreferences settings = AppPreferences.getInstance(prefs);
        assertEquals(0, settings.getNumberOfDecimals());
        assertEquals(2, settings.getTextSize());

        backToMain(prefs);
        // With zero decimals the total of 11.70 is shown rounded to "12". The text size is
        // compared in sp by dividing the pixel size by scaledDensity.
        assertEquals("12", total.getText().toString());
        assertEquals(settings.getSubtitleTextSize(), total.getTextSize() / total.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    @Test
    public void checkBoxesShowTheirStoredValuesAndSaveClicks() {
        AppPreferences settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Stored before the screen opens, so the check boxes must show these values and not
        // defaults.
        settings.setAutoBackups(false);
        settings.setShowSubtotalMain(false);
        settings.setShowMainListHeads(true);
        PreferencesActivity prefs = openPreferences();
        CheckBox backups = prefs.findViewById(R.id.chkAutomaticBackup);
        CheckBox subtotal = prefs.findViewById(R.id.chkShowSubtotal);
        CheckBox titles = prefs.findViewById(R.id.chkShowTitles);
        CheckBox ads = prefs.findViewById(R.id.chkShowAds);
        assertFalse(backups.isChecked());
        assertFalse(subtotal.isChecked());
        assertTrue(titles.isChecked());
        assertTrue(((CheckBox) prefs.findViewById(R.id.chkShowReminders)).isChecked());
        assertTrue(ads.isChecked());
        // The ads box shows as checked but cannot be changed.
        assertFalse(ads.isEnabled());

        backups.performClick();
        subtotal.performClick();
        titles.performClick();
        assertTrue(settings.isAutoBackups());
        assertTrue(settings.isShowSubtotalMain());
        assertFalse(settings.isShowMainListHeads());
    }

    @Test
    public void remindersOffCancelTheAlarmsAndOnScheduleThemAt7And10Days() {
        PreferencesActivity prefs = openPreferences();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE));
        // Two reminder alarms are already scheduled by the time settings opens.
        assertEquals(2, alarms.getScheduledAlarms().size());
        CheckBox reminders = prefs.findViewById(R.id.chkShowReminders);
        reminders.performClick();
        assertFalse(AppPreferences.getInstance(prefs).isShowReminders());
        assertEquals(0, alarms.getScheduledAlarms().size());

        // now is taken before the click, so the few milliseconds spent scheduling vanish in the
        // rounding: for example, 7 days plus 5 ms divided by 86,400,000 ms rounds to 7.
        long now = System.currentTimeMillis();
        reminders.performClick();
        assertTrue(AppPreferences.getInstance(prefs).isShowReminders());
        assertEquals(2, alarms.getScheduledAlarms().size());
        double day = 24 * 3600 * 1000;
        assertEquals(7, Math.round((alarms.getScheduledAlarms().get(0).getTriggerAtMs() - now) / day));
        assertEquals(10, Math.round((alarms.getScheduledAlarms().get(1).getTriggerAtMs() - now) / day));
    }

    @Test
    public void reminderAlarmPostsANotificationThatOpensTheApp() {
        PreferencesActivity prefs = openPreferences();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Idling runs the alarm's broadcast, which posts the notification read below.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.NotificationManager nm = (android.app.NotificationManager) prefs.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(prefs.getString(R.string.reminder_text), shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void personalBackgroundIsPickedShownAndRemoved() throws Exception {
        PreferencesActivity prefs = openPreferences();
        CheckBox background = prefs.findViewById(R.id.chkBackground);
        assertFalse(background.isChecked());
        background.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Ticking the background box asks for a picture from the external images collection and
        // waits for the result.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        File picture = new File(prefs.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40×60 PNG in the cache dir is returned as the picked file URI, so decoding it
            // succeeds.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(BackgroundImageUtils.hasPersonalImage(prefs));
        MainActivity shown = backToMain(prefs);
        assertTrue(shown.findViewById(R.id.bg_panel).getBackground() instanceof BitmapDrawable);

        // Off: the picture is deleted and the main list gets the default background back.
        main.pause().stop();
        // The second settings screen is built without the drawer's intent. Its box starts checked
        // because the personal image was stored.
        prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        background = prefs.findViewById(R.id.chkBackground);
        assertTrue(background.isChecked());
        background.performClick();
        assertFalse(BackgroundImageUtils.hasPersonalImage(prefs));
        shown = backToMain(prefs);
        assertEquals(R.drawable.default_background,
                shadowOf(shown.findViewById(R.id.main_background).getBackground()).getCreatedFromResId());
    }

    @Test
    public void pickedFileThatIsNoPictureLeavesNoBackground() throws Exception {
        // With invalid image data disallowed, Robolectric's BitmapFactory cannot decode the text
        // file, so the pick is rejected and a toast is shown.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        PreferencesActivity prefs = openPreferences();
        prefs.findViewById(R.id.chkBackground).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(prefs).getNextStartedActivityForResult();
        File notes = new File(prefs.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "milk, bread".getBytes());
        shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertFalse(BackgroundImageUtils.hasPersonalImage(prefs));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void chosenThemeRestartsTheMainScreen() {
        PreferencesActivity prefs = openPreferences();
        clickButton(prefs, R.string.lbl_pref_theme);
        ShadowActivity.IntentForResult selector = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(2, selector.requestCode);
        ThemeSelectorActivity themes = Robolectric.buildActivity(ThemeSelectorActivity.class, selector.intent).setup().get();
        // The theme list is read as the first child of the content view; position 1 selects BLUE
        // and finishes the selector at once.
        ListView list = (ListView) ((android.view.ViewGroup) themes.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        assertTrue(themes.isFinishing());
        assertEquals("BLUE", AppPreferences.getInstance(prefs).getTheme());

        // The selector's result code is forwarded by hand to the settings screen, which shows the
        // restart notice and finishes itself.
        shadowOf(prefs).receiveResult(selector.intent, shadowOf(themes).getResultCode(), null);
        assertEquals(prefs.getString(R.string.info_restart_required), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isFinishing());
        MainActivity old = backToMain(prefs);
        // On return, the old main screen finishes and starts a new MainActivity, which is built
        // here to check its theme.
        assertTrue(old.isFinishing());
        Intent restart = shadowOf(old).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.BlueTheme, (int) shadowOf(restarted).callGetThemeResId());
    }

    @Test
    public void backupsButtonOpensTheBackupsScreen() {
        PreferencesActivity prefs = openPreferences();
        clickButton(prefs, R.string.lbl_pref_backups);
        assertEquals(BackupListsActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the view whose full text equals the string resource. findViewsWithText matches
     * substrings in TextViews, so the exact comparison skips longer labels that only contain it.
     * The test fails if no view matches.
     */
    static void clickButton(Activity activity, int text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found) {
            if (((TextView) view).getText().toString().equals(activity.getString(text))) {
                view.performClick();
                return;
            }
        }
        fail("No button " + activity.getString(text));
    }
}

/*
 * Robolectric tests that open the help guide, About, Feedback and the rating prompt, either from
 * the main screen's drawer or directly, and click their buttons. They check the Intents each
 * screen starts, the toasts, the dialog text and the AppPreferences values the screens write.
 * openFromDrawer uses PreferencesActivityTest to tap a drawer row and asserts which activity that
 * row targets before building it from the same Intent. Several tests seed preferences before
 * MainActivity is built, because the main screen reads them during setup. The last test calls
 * CommentActivity.shouldAskForComment directly to trace its counting.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.prefs.AppPreferences;

import java.time.Duration;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Help, About, Feedback, the rating prompt and the change log, opened as the app opens them. */
public class HelpAboutFeedbackTest extends AppTest {

    /** Starts the main screen, taps the drawer row that many rows from the end, and returns the screen it opened. */
    private static <T extends Activity> T openFromDrawer(Class<T> screen, int fromEnd) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fromEnd counts drawer rows back from the last one; the callers here use 1 for help, 2
        // for About and 3 for Feedback.
        Intent started = PreferencesActivityTest.openFromDrawer(main, fromEnd).intent;
        // Checking the component first means a reordered drawer fails here, instead of building
        // the wrong screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the started Intent so it gets the same extras the app passes,
        // such as the reversed flag checked in the guide test.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void firstStartOpensHelpAndTheChangeLogOnce() {
        // With fresh preferences, the first start both launches help and shows the change-log
        // dialog.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.update_title), shadowOf(changeLog).getTitle().toString());
        assertTrue(((TextView) changeLog.findViewById(R.id.changelog_text)).getText().toString()
                .startsWith(first.getString(R.string.change_log_1)));
        // Storing 1 as the last change-log version is what keeps the second start below from
        // showing the log again.
        assertEquals(1, AppPreferences.getInstance(first).getLastChangelogVersionCode());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second start launches nothing, and the latest dialog is still the first one, so no
        // new change log was shown.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertSame(changeLog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void guideShowsThreeSlidesAndFinishClosesIt() {
        HelpActivity help = openFromDrawer(HelpActivity.class, 1);
        // Only the guide opened from the drawer carries EXTRA_REVERSED; it has three slides, and
        // its action already reads finish on the first slide.
        assertTrue(help.getIntent().getBooleanExtra(HelpActivity.EXTRA_REVERSED, false));
        ViewPager pager = help.findViewById(R.id.help_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((CircleIndicator) help.findViewById(R.id.help_indicator)).getChildCount());
        // Child 0 is read before any paging, so it is slide one.
        View slide = pager.getChildAt(0);
        assertEquals(help.getString(R.string.helpSlideText1), ((TextView) slide.findViewById(R.id.helpText)).getText().toString());
        assertEquals(R.drawable.help_slide_image1,
                shadowOf(((ImageView) slide.findViewById(R.id.helpImage)).getDrawable()).getCreatedFromResId());
        TextView action = help.findViewById(R.id.help_action);
        assertEquals(help.getString(R.string.help_finish), action.getText().toString());

        // The jump uses no smooth scroll, and idling the looper lets the pager create the pages
        // around index 2.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After a jump the pager's children are not in page order, so every child is checked for
        // the third slide's text.
        boolean third = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            third |= help.getString(R.string.helpSlideText3).equals(((TextView) pager.getChildAt(i).findViewById(R.id.helpText)).getText().toString());
        }
        assertTrue(third);
        action.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void jumpingToTheLastSlideOfTheFullGuideShowsFinish() {
        // Built without an Intent, so EXTRA_REVERSED is absent; this test treats page index 3 as
        // the last slide of that longer guide.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ((ViewPager) help.findViewById(R.id.help_pager)).setCurrentItem(3, false);
        assertEquals(help.getString(R.string.help_finish), ((TextView) help.findViewById(R.id.help_action)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndRefusesAWrongPromoCode() {
        AboutActivity about = openFromDrawer(AboutActivity.class, 2);
        // In the test build the version text reads "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        ((EditText) about.findViewById(R.id.promoCodeField)).setText("abc1234");
        about.findViewById(R.id.promoCodeButton).performClick();
        assertEquals(about.getString(R.string.invalidPromoCode), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.getInstance(about).isShowAds());
    }

    @Test
    public void aboutWithoutAdsShowsTheSuffixAndHidesThePromoCode() {
        // The flag is written before the screen is built, because About reads it during setup to
        // add the suffix and hide the promo field.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowAds(false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0 " + about.getText(R.string.noAdsSuffix), ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.promoCodeField).getVisibility());
    }

    @Test
    public void aboutLinksStartTheirIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // clickButton finds each button by its label resource; each tap starts one Intent, which
        // is read with getNextStartedActivity.
        PreferencesActivityTest.clickButton(about, R.string.lbl_facebook);
        assertEquals("https://www.facebook.com/ShopNotes", shadowOf(about).getNextStartedActivity().getDataString());
        PreferencesActivityTest.clickButton(about, R.string.lbl_send_mail);
        // The mail Intent arrives wrapped in a chooser, so the send action is read from its
        // EXTRA_INTENT extra.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@shopnotes.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        PreferencesActivityTest.clickButton(about, R.string.lbl_rate_app);
        assertEquals("market://details?id=es.britevan.tulista", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackNeedsRatingAndCommentThenSendsAMail() {
        FeedBackActivity feedback = openFromDrawer(FeedBackActivity.class, 3);
        // A send with no rating stops at a toast.
        PreferencesActivityTest.clickButton(feedback, R.string.lbl_send);
        assertEquals(feedback.getString(R.string.feedback_rating_required), ShadowToast.getTextOfLatestToast());
        ((RatingBar) feedback.findViewById(R.id.feedback_rating)).setRating(4);
        TextView validation = feedback.findViewById(R.id.feedback_validation);
        // With a rating but an empty comment, the validation text explains the problem and an
        // animation is set on it.
        PreferencesActivityTest.clickButton(feedback, R.string.lbl_send);
        assertEquals("Please write a comment. The comment is empty", validation.getText().toString());
        assertNotNull(validation.getAnimation());
        ((EditText) feedback.findViewById(R.id.feedback_comment)).setText("  too short ");
        PreferencesActivityTest.clickButton(feedback, R.string.lbl_send);
        assertTrue(validation.getText().toString().endsWith(feedback.getString(R.string.feedback_comment_too_short)));
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_comment)).setText("Easy to use lists");
        ((EditText) feedback.findViewById(R.id.feedback_best)).setText("history");
        PreferencesActivityTest.clickButton(feedback, R.string.lbl_send);
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The rating is written as a float in the subject, so setRating(4) appears as 4.0.
        assertEquals("[TuLista] Feedback [4.0]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the comment, then a blank line, then the best field after its
        // label.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Easy to use lists\n\n [The Best]: history"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void ratingTipOpensThePromptAndAcceptOpensTheStore() {
        // Writing 8 executions into the app's preferences before the main screen is built makes
        // this start show the rating tip.
        RuntimeEnvironment.getApplication().getSharedPreferences("es.britevan.tulista", Context.MODE_PRIVATE)
                .edit().putInt("executions", 8).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the Intents sent at startup, so the next one read is the prompt.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.comment_tip_action).performClick();
        // The prompt starts after a delay, so the looper is advanced 600 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), started.getComponent().getClassName());

        CommentActivity prompt = Robolectric.buildActivity(CommentActivity.class, started).setup().get();
        PreferencesActivityTest.clickButton(prompt, R.string.lbl_rate_app);
        assertEquals("market://details?id=es.britevan.tulista", shadowOf(prompt).getNextStartedActivity().getDataString());
        // Accepting marks the app as commented and returns RESULT_OK.
        assertTrue(AppPreferences.getInstance(prompt).isCommented());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void cancelClosesTheRatingPrompt() {
        CommentActivity prompt = Robolectric.buildActivity(CommentActivity.class).setup().get();
        PreferencesActivityTest.clickButton(prompt, R.string.cancel);
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
        // Cancel leaves the commented flag unset, so later starts can still ask.
        assertFalse(AppPreferences.getInstance(prompt).isCommented());
    }

    @Test
    public void promptIsAskedEveryTenthStartThenTwiceMoreAndNeverAfterRating() {
        AppPreferences settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        settings.setAskForVoteTimesShow(5);
        // Nine increments bring the count to a value where the interval of 10 asks; the same call
        // also resets the shown count from 5 to 0.
        for (int i = 0; i < 9; i++) settings.incrementExecutions();
        assertTrue(CommentActivity.shouldAskForComment(settings));
        assertEquals(0, settings.getAskForVoteTimesShow());
        settings.incrementExecutions();
        // One count later it does not ask, even with the shown count at 0.
        assertFalse(CommentActivity.shouldAskForComment(settings));
        settings.incrementExecutions();
        settings.setAskForVoteTimesShow(1);
        // At count 11 the shown count decides the answer: 1 still asks, 2 does not.
        assertTrue(CommentActivity.shouldAskForComment(settings));
        settings.setAskForVoteTimesShow(2);
        assertFalse(CommentActivity.shouldAskForComment(settings));
        // After a "no" the interval is 20: 19 executions ask, 9 would not.
        settings.setAskForVoteResponsedWithNo(true);
        // Count 11 plus eight increments gives 19.
        for (int i = 0; i < 8; i++) settings.incrementExecutions();
        assertTrue(CommentActivity.shouldAskForComment(settings));
        settings.setCommented(true);
        // Once the app is commented, the same count no longer asks.
        assertFalse(CommentActivity.shouldAskForComment(settings));
    }
}

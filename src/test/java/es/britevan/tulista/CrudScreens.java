package es.britevan.tulista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import app.database.DatabasePopulateHelper;
import app.ui.adapters.DrawerListAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opens the lists, categories and units screens the way the app does, and lets their loaders finish. */
final class CrudScreens {
    private CrudScreens() {
    }

    /** Runs the main looper while the loaders' background threads deliver. */
    static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity, taps each drawer entry of the given types and returns the Intents they sent. */
    static Intent[] fromDrawer(DrawerListAdapter.DrawerItemType... types) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        Intent[] sent = new Intent[types.length];
        for (int t = 0; t < types.length; t++) {
            for (int i = 0; i < drawer.getCount(); i++) {
                if (types[t].equals(((DrawerListAdapter.DrawerItem) drawer.getItemAtPosition(i)).getType())) {
                    drawer.performItemClick(null, i, 0);
                    break;
                }
            }
            sent[t] = shadowOf(main).getNextStartedActivity();
        }
        return sent;
    }

    /** The default data MainActivity writes on its first start. */
    static void seed() {
        DatabasePopulateHelper.populateDefaultData(RuntimeEnvironment.getApplication(), null);
    }

    /** Starts the screen of the Intent and lets its first load finish. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Text of the TextView with this id in row i of the screen's list. */
    static String text(Activity a, int i, int id) {
        return ((TextView) row(a, i).findViewById(id)).getText().toString();
    }

    static int count(Activity a) {
        return ((ListView) a.findViewById(android.R.id.list)).getCount();
    }

    /** Taps row i of the screen's list. */
    static void tap(Activity a, int i) {
        ListView lv = a.findViewById(android.R.id.list);
        lv.performItemClick(row(a, i), i, lv.getItemIdAtPosition(i));
    }

    /** Drags the first row by its handle and drops it on the second row. */
    static void dragFirstRowDown(Activity a, int handleId) {
        View handle = row(a, 0).findViewById(handleId);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row(a, 0).getTop() + handle.getTop() + handle.getHeight() / 2f;
        float y2 = row(a, 1).getTop() + row(a, 1).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View lv = a.findViewById(android.R.id.list);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y2, 0));
        settle();
    }

    /** Row i of the screen's list. */
    static View row(Activity a, int i) {
        return ((ListView) a.findViewById(android.R.id.list)).getChildAt(i);
    }

    /** The button showing the text of this string resource (the layouts' android:onClick buttons have no id). */
    static View button(Activity a, int text) {
        View found = findButton(a.getWindow().getDecorView(), a.getString(text));
        if (found == null)
            throw new AssertionError(a.getString(text));
        return found;
    }

    private static View findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findButton(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the AlertDialog shown last (the ConfirmDialogFragment's Delete is BUTTON_POSITIVE). */
    static void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        settle();
    }

    static void confirm() {
        press(AlertDialog.BUTTON_POSITIVE);
    }
}

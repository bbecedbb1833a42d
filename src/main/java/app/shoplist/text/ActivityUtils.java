/*
 * Static helpers for activities: centered toasts, a status bar height lookup, Firebase Analytics
 * events, activity and whole-app restarts, and timing hits sent through the application's tracker.
 * The methods share no state, and each overload that takes a string resource ID resolves it
 * through the context before delegating to the string version.
 */
package app.shoplist.text;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.TimingHitBuilder;

import app.database.DatabaseHelper;

import es.britevan.tulista.MainApplication;

public abstract class ActivityUtils {

    public static void showLongToast(int messageResource, Context context) {
        showLongToast(context.getString(messageResource), context);
    }

    public static void showLongToast(String message, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Gravity CENTER with zero offsets places the toast in the middle of the screen instead of
        // its default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showShortToast(int messageResource, Context context) {
        showShortToast(context.getString(messageResource), context);
    }

    public static void showShortToast(String message, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension resource by name; getIdentifier returns 0 when no
        // such resource exists, and the method then returns 0 instead of throwing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void logEvent(Context context, AnalyticsEvent event){
        // Passes null for both exception fields; only the EXCEPTION and OTHERS cases put them into
        // the bundle.
        logEvent(context, event, null, null);
    }

    public static void logEvent(Context context, AnalyticsEvent event, String exceptionClass, String exceptionMessage) {
        // Obtain the FirebaseAnalytics instance.
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            Bundle bundle = new Bundle();

            // The first two events use Firebase's predefined APP_OPEN and SHARE names with an item
            // name parameter, while the last two log custom event names carrying the class and
            // message passed in.
            switch (event) {
                case APPLICATION_STARTED:
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "TuLista");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
                    break;
                case LIST_SHARED:
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "List");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                    break;
                case EXCEPTION:
                    bundle.putString("name", exceptionClass);
                    bundle.putString("full_text", exceptionMessage);
                    mFirebaseAnalytics.logEvent("Exception", bundle);
                    break;
                case OTHERS:
                    bundle.putString("name", exceptionClass);
                    bundle.putString("full_text", exceptionMessage);
                    mFirebaseAnalytics.logEvent("Other", bundle);
                    break;
                default:
                    Log.w("ActivityUtils", "LogEvent not implemented.");
                    break;
            }
        } catch (Exception ex){
            Log.w("ActivityUtils", "Unexpected error login event in FirebaseAnalytics.", ex);
        }
    }

    /**
     * Restarts a activity for a force reload. Finishes the current activity and
     * reopens it to force everything to be loaded again.
     *
     * @param act The current Activity.
     */
    public static void restartActivity(Activity act) {
        // finish() only schedules the activity to close, so it can still start a fresh instance of
        // its own class right after; the new instance reloads everything.
        act.finish();
        act.startActivity(new Intent(act, act.getClass()));
    }

    /**
     * Closes the database and restarts the whole app.
     *
     * @param activity Current Activity.
     */
    public static void restartApp(Activity activity){
        // Ensure the database connection is closed before restarting.
        DatabaseHelper.getInstance(activity).close();

        // The restart is launched from the application context with the package's launch intent,
        // so it does not rely on the passed activity, which is only finished afterwards if not
        // null.
        Intent i = MainApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(MainApplication.getAppContext().getPackageName());
        // setFlags first replaces any flags already in the launch intent; NEW_TASK is needed to
        // start from a non-activity context, and CLEAR_TASK then wipes the existing back stack so
        // the app reopens at its launcher activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainApplication.getAppContext().startActivity(i);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Sends a timing hit to the application tracker.
     *
     * @param application The application, a {@link MainApplication}.
     * @param category Timing category, may be {@code null}.
     * @param value Measured time.
     * @param name Timing name, may be {@code null}.
     * @param label Timing label, may be {@code null}.
     */
    public static void trackTiming(Application application, String category, long value, String name, String label) {
        Log.d("ActivityUtils", "tracking timing: " + category + " time: " + value + " for " + name);

        // Build and send timing.
        TimingHitBuilder builder = new TimingHitBuilder();
        // Null category, name and label are left unset on the builder, while the measured value is
        // set in every case.
        if (category != null)
            builder.setCategory(category);
        builder.setValue(value);

        if (name != null)
            builder.setName(name);
        if (label != null)
            builder.setLabel(label);

        ((MainApplication)application).getTracker().send(builder.build());
    }

    /**
     * Events accepted by logEvent; each constant has its own case in that method's switch.
     */
    public enum AnalyticsEvent {APPLICATION_STARTED, LIST_SHARED, EXCEPTION, OTHERS}
}

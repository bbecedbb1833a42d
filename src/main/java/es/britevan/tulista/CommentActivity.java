package es.britevan.tulista;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.prefs.AppPreferences;

import app.shoppinglist.Layouts;

/**
 * Screen that asks the user to rate the app in the store.
 */
public class CommentActivity extends Activity {

    private static String TAG = CommentActivity.class.getSimpleName();
    private static boolean DEBUG = false;
    private AppPreferences preferences;

    private void openMarketPage() {
        // The market: scheme is opened first. The http store page below is the fallback when no
        // app handles that scheme.
        Uri uri = Uri.parse("market://details?id=es.britevan.tulista");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No market app installed: fall back to the web page
            Log.w(TAG, "No se ha podido abrir la url hacia el market: " + ex);
            if (DEBUG) {
                Log.d(TAG,
                        "Se trata de abrir la url hacia el market por http.");
            }
            uri = Uri.parse("http://play.google.com/store/apps/details?id=es.britevan.tulista");
            intent.setData(uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No se ha podido abrir la url hacia el market por http: " + e);
            }
        }
    }

    public void accept(View v) {
        if (DEBUG)
            Log.d(TAG, "OK, show coment-page activity");

        // The result is set before the store opens, and the commented flag is stored afterwards;
        // the prompt then closes. Once the flag is set, shouldAskForComment always returns false.
        setResult(RESULT_OK);
        openMarketPage();
        preferences.setCommented(true);
        finish();

    }

    /**
     * Decides from stored counters whether to prompt. For example, with interval 10 and 9
     * executions, (9 + 1) % 10 == 0, so it asks. With 20 executions it is not on the interval, but
     * since 20 > 10 it still asks while the shown count is below 2.
     */
    public static boolean shouldAskForComment(AppPreferences preferences) {
        // If has not commented yet...
        boolean askForComment = false;
        if (!preferences.isCommented()) {
            // Get the number of executions
            int executions = preferences.getExecutions();
            if (DEBUG) {
                Log.d(TAG, "Number of executions " + executions);
            }

            // Calculate execution interval
            // If the user has responsed false to the first dialog, the interval is bigger
            int executionInterval = preferences.isAskForVoteResponsedWithNo() ? 20 : 10;
            if(DEBUG){
                Log.d(TAG,"Execution Interval: "+executionInterval);
            }

            // Calculate if we have to show the dialog now.
            int toExecute = (executions + 1) % executionInterval;
            if (DEBUG) {
                Log.d(TAG,"toExecute module value: " + toExecute);
            }

            // Shall we ask?
            boolean ask = toExecute == 0;
            if (DEBUG) {
                Log.d(TAG,"Shall we ask for comment? " + ask);
            }
            // The else branch runs both when the interval matches and when there are 10 or fewer
            // executions. It resets the shown count to 0, which is the only write this method
            // makes.
            if (!ask && executions > 10) {
                // Obtain number of times that the dialog has been showed
                int dialogTimesShowed = preferences.getAskForVoteTimesShow();
                if (dialogTimesShowed < 2) {
                    if (DEBUG) {
                        Log.d(TAG, "We'll ask for comment again");
                    }
                    ask = true;
                }
            } else {
                preferences.setAskForVoteTimesShow(0);
            }

            askForComment = ask;
        }

        Log.i(TAG, "So finally, Shall be ask fro comment? " + askForComment);
        return askForComment;
    }

    public void cancel(View v) {
        if (DEBUG)
            Log.d(TAG, "Cancel to comment");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityComment);

        if (DEBUG)
            Log.d(TAG, "onCreate...");

        preferences = AppPreferences.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
       super.onStop();
    }

}

// Stand-in for Google Analytics v4's GoogleAnalytics (play-services-analytics, no longer served;
// the Universal Analytics service is shut down). Hands out trackers that log their hits.
package analytics;

import android.content.Context;

public class Analytics {
    private static Analytics instance;

    private Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null)
            instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** @param configRes the tracker's xml configuration; the stand-in has nothing to read from it. */
    public AnalyticsTracker newTracker(int configRes) {
        return new AnalyticsTracker();
    }
}

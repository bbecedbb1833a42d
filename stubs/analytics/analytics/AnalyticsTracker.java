// Stand-in for Google Analytics v4's Tracker (play-services-analytics, no longer served): send
// writes the hit to the Android log instead of the shut-down Universal Analytics service.
package analytics;

import android.util.Log;

import java.util.Map;

public class AnalyticsTracker {
    private boolean enabled;
    private boolean autoActivityTracking;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.i("AnalyticsTracker", "hit " + hit);
    }
}

// Stand-in for Google Analytics v4's HitBuilders.EventBuilder (play-services-analytics, no longer
// served): builds the event hit as a map of Measurement Protocol parameters.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public AnalyticsEventBuilder() {
        hit.put("&t", "event");
    }

    public AnalyticsEventBuilder setCategory(String category) {
        hit.put("&ec", category);
        return this;
    }

    public AnalyticsEventBuilder setAction(String action) {
        hit.put("&ea", action);
        return this;
    }

    public AnalyticsEventBuilder setLabel(String label) {
        hit.put("&el", label);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}

// Stand-in for Google Analytics v4's HitBuilders.TimingBuilder (play-services-analytics, no longer
// served), kept in the package the app imports: builds the timing hit as a map of Measurement
// Protocol parameters.
package app.analytics;

import java.util.HashMap;
import java.util.Map;

public class TimingHitBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public TimingHitBuilder() {
        hit.put("&t", "timing");
    }

    public TimingHitBuilder setCategory(String category) {
        hit.put("&utc", category);
        return this;
    }

    public TimingHitBuilder setValue(long value) {
        hit.put("&utt", Long.toString(value));
        return this;
    }

    public TimingHitBuilder setName(String name) {
        hit.put("&utv", name);
        return this;
    }

    public TimingHitBuilder setLabel(String label) {
        hit.put("&utl", label);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}

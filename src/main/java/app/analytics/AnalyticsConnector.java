package app.analytics;

import android.os.Bundle;

public interface AnalyticsConnector {

    /**
     * Returns a Registration, or null when the listener is not accepted.
     */
    Registration registerListener(String origin, EventListener listener);

    void logEvent(String origin, String name, Bundle param);


    /** Callback passed to {@link #registerListener}. */
    interface EventListener {

        void onEvent(int typeNumber, Bundle message);
    }

    /** Returned when a listener was registered. */
    interface Registration {
    }
}

package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.x1_2;
import com.google.firebase.f_2;

import g2.d_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton, created once in getInstance and returned from then on.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * volatile is needed for the double-checked locking below, so other threads never see a partly
     * built instance.
     */
    private static volatile AnalyticsConnector instance = null;

    /** Backing measurement API. */
    final A1.a_2 appMeasurement;

    /**
     * Maps each origin to its wrapped listener, at most one per origin. ConcurrentHashMap rejects
     * null keys and values.
     */
    final Map listeners;

    AnalyticsConnectorImpl(A1.a_2 measurement) {
        Preconditions.checkNotNull(measurement);
        this.appMeasurement = measurement;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Get the AnalyticsConnector instance
     */
    public static AnalyticsConnector getInstance(f_2 app, Context context, d_2 subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());

        // The outer check avoids locking once the instance exists. The inner check stops two
        // racing threads from each building one.
        if(instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if(instance == null) {
                    Bundle options = new Bundle(1);

                    // Only when app.u() is true is the subscriber registered and the
                    // data-collection default passed; otherwise options stays empty.
                    if(app.u()) {
                        subscriber.a(
                                com.google.firebase.b_2.class,
                                Runnable::run,
                                error -> {
                                    throw null;
                                } );
                        options.putBoolean("dataCollectionDefaultEnabled", app.t());
                    }
                    // Later calls return this instance regardless of the app, context or
                    // subscriber they pass.
                    instance = new AnalyticsConnectorImpl(x1_2.t(context,null,null,null, options).q());
                }
            }
        }
        return instance;
    }

    private final boolean hasListener(String s) {
        // An empty origin never counts as having a listener.
        return !s.isEmpty() && listeners.containsKey(s) && listeners.get(s) != null;
    }

    /**
     * Registers a listener for the given origin; returns null if the origin is not allowed,
     * already has a listener or is not supported.
     */
    @Override
    public Registration registerListener(String origin, AnalyticsConnector.EventListener listener) {
        Preconditions.checkNotNull(listener);
        // Origins that fail validation, or already hold a listener, are rejected with null.
        if(!com.google.firebase.analytics.connector.internal.b_2.d(origin) || hasListener(origin)) {
            return null;
        }
        A1.a_2 measurement = appMeasurement;
        Object obj = null;
        // Only "fiam" and "clx" get a wrapper; any other validated origin falls through to null.
        if ("fiam".equals(origin)) {
            obj = new com.google.firebase.analytics.connector.internal.d_2(measurement, listener);
        } else if ("clx".equals(origin)) {
            obj = new com.google.firebase.analytics.connector.internal.f_2(measurement, listener);
        }
        if (obj != null) {
            listeners.put(origin, obj);
            // The returned Registration carries no state; the listener stays in the map under its
            // origin.
            return new Registration() {};
        }
        return null;
    }

    /**
     * Logs the event if origin, name and parameters pass validation.
     */
    @Override
    public void logEvent(String origin, String event, Bundle bundle) {
        // A null parameter bundle is replaced by an empty one so validation always has a bundle to
        // check.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (com.google.firebase.analytics.connector.internal.b_2.d(origin)) {
            if (com.google.firebase.analytics.connector.internal.b_2.b(event, bundle)) {
                if (com.google.firebase.analytics.connector.internal.b_2.a(origin, event, bundle)) {
                    // This writes into the caller's bundle: "clx" "_ae" events get "_r" set to 1
                    // before logging.
                    if ("clx".equals(origin) && "_ae".equals(event)) {
                        bundle.putLong("_r", 1L);
                    }
                    appMeasurement.n(origin, event, bundle);
                }
            }
        }
    }
}

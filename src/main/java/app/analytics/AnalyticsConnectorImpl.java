/*
 * Provides one process-wide AnalyticsConnector backed by an AppMeasurementSdk obtained through
 * zzef, created lazily by getInstance with double-checked locking. registerListener stores at most
 * one wrapper object per origin in a concurrent map. logEvent passes each event through three zzc
 * conditions before forwarding it to the same AppMeasurementSdk. getInstance must run before any
 * instance method can be used, since the constructor is package-private and only getInstance
 * builds the object.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.zzc;
import com.google.firebase.analytics.connector.internal.zze;
import com.google.firebase.analytics.connector.internal.zzg;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Declared volatile so that a thread reading it outside the synchronized block in getInstance
     * sees a fully constructed object.
     */
    private static volatile AnalyticsConnector instance = null;

    /** Backing measurement API. */
    final AppMeasurementSdk appMeasurement;

    /**
     * Keyed by origin string and holding the zze or zzg object built in registerListener; a
     * present entry makes later registrations for that origin return null.
     */
    final Map listeners;

    AnalyticsConnectorImpl(AppMeasurementSdk measurement) {
        Preconditions.checkNotNull(measurement);
        this.appMeasurement = measurement;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Get the AnalyticsConnector instance
     */
    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());

        // The first check skips locking once the instance exists; the second check, inside the
        // lock, stops two racing threads from each building an instance.
        if(instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if(instance == null) {
                    Bundle options = new Bundle(1);

                    // Only when app.isDefaultApp() is true is the subscriber registered and the
                    // data-collection default passed; otherwise options stays empty.
                    if(app.isDefaultApp()) {
                        // The handler casts the static instance, so it relies on instance being
                        // assigned before any DataCollectionDefaultChange is delivered;
                        // Runnable::run as the executor runs the handler directly on whatever
                        // thread dispatches it.
                        subscriber.subscribe(
                                DataCollectionDefaultChange.class,
                                Runnable::run,
                                event -> ((AnalyticsConnectorImpl) instance).appMeasurement.zza(event.getPayload().enabled));
                        options.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    // The assignment comes last, after the subscription and options are set up, so
                    // other threads never see instance set while options is still being filled.
                    instance = new AnalyticsConnectorImpl(zzef.zzg(context,null,null,null, options).zzd());
                }
            }
        }
        return instance;
    }

    /**
     * An empty origin always counts as having no listener.
     */
    private final boolean hasListener(String origin) {
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }

    /**
     * Registers a listener for the given origin; returns null if the origin is not allowed,
     * already has a listener or is not supported.
     */
    @Override
    public Registration registerListener(String origin, AnalyticsConnector.EventListener listener) {
        Preconditions.checkNotNull(listener);
        if(!zzc.zzd(origin) || hasListener(origin)) {
            return null;
        }
        Object obj = null;
        // Only the origins "fiam" and "clx" get a wrapper; any other origin that passes zzc.zzd
        // falls through with obj still null and receives null.
        if ("fiam".equals(origin)) {
            obj = new zze(appMeasurement, listener::onEvent);
        } else if ("clx".equals(origin)) {
            obj = new zzg(appMeasurement, listener::onEvent);
        }
        if (obj != null) {
            listeners.put(origin, obj);
            // The returned Registration is an empty anonymous object and carries no handle to the
            // stored map entry.
            return new Registration() {};
        }
        return null;
    }

    /**
     * Logs the event if origin, name and parameters pass validation.
     */
    @Override
    public void logEvent(String origin, String event, Bundle bundle) {
        // A null bundle is replaced by an empty one, so the checks and the measurement call always
        // receive a Bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (zzc.zzd(origin)) {
            if (zzc.zzb(event, bundle)) {
                if (zzc.zza(origin, event, bundle)) {
                    // Events named "_ae" from origin "clx" get the long parameter "_r" set to 1
                    // before forwarding; the caller's bundle is modified in place.
                    if ("clx".equals(origin) && "_ae".equals(event)) {
                        bundle.putLong("_r", 1L);
                    }
                    appMeasurement.logEvent(origin, event, bundle);
                }
            }
        }
    }
}

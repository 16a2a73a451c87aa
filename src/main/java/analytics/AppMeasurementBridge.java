/*
 * Routes analytics calls to a measurement SDK object held by one process-wide instance, built on
 * the first getInstance call. Listener registration, user properties and events each pass checks
 * in zzc before being forwarded, and a call that fails a check is dropped without an error.
 * Listeners are kept in a concurrent map keyed by origin name, so each origin can hold one
 * listener.
 */
package analytics;

import events.EventSubscriber;

import android.content.Context;
import android.os.Bundle;

import core.AppInstance;
import core.DataCollectionEvent;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.zzc;
import com.google.firebase.analytics.connector.internal.zze;
import com.google.firebase.analytics.connector.internal.zzg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMeasurementBridge implements AnalyticsApi {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed bridge.
     */
    private static volatile AnalyticsApi instance;
    final AppMeasurementSdk appMeasurement;
    /**
     * Maps an origin name to the subscriber made for it; an entry here blocks a second
     * registration for that origin.
     */
    final Map listeners;

    AppMeasurementBridge(AppMeasurementSdk appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsApi getInstance(AppInstance firebaseApp, Context context, EventSubscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        // Only the first call that passes the null checks builds the bridge; later calls still
        // null-check their arguments but return the existing instance and ignore them otherwise.
        if (instance == null) {
            synchronized (AppMeasurementBridge.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.tracksDataCollectionChanges()) {
                        // Runnable::run delivers each DataCollectionEvent on the publishing thread
                        // instead of handing it to another executor.
                        subscriber.subscribe(DataCollectionEvent.class, Runnable::run, (event) -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }

                    instance = new AppMeasurementBridge(zzef.zzg(context, null, null, null, bundle).zzd());
                }
            }
        }

        return instance;
    }


    /**
     * False for an empty name; otherwise true only when the map holds a non-null subscriber under
     * that name.
     */
    private final boolean hasListener(String name) {
        return !name.isEmpty() && this.listeners.containsKey(name) && this.listeners.get(name) != null;
    }

    @Override
    public ListenerRegistration registerListener(String name, AnalyticsListener listener) {
        Preconditions.checkNotNull(listener);
        // Returns null instead of throwing in three cases: zzc.zzd rejects the name, the name
        // already has a listener, or the name is neither "fiam" nor "clx".
        if (!zzc.zzd(name)) {
            return null;
        } else if (this.hasListener(name)) {
            return null;
        } else {
            AppMeasurementSdk measurement = this.appMeasurement;
            Object subscriber = null;
            if ("fiam".equals(name)) {
                subscriber = new zze(measurement, listener);
            } else if ("clx".equals(name)) {
                subscriber = new zzg(measurement, listener);
            }

            if (subscriber != null) {
                this.listeners.put(name, subscriber);
                return new ListenerRegistration() {
                      
                };
            } else {
                return null;
            }
        }
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (zzc.zzd(origin)) {
            if (zzc.zze(origin, name)) {
                this.appMeasurement.setUserProperty(origin, name, value);
            }

        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle is replaced by an empty one, so the checks below always receive a bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (zzc.zzd(origin)) {
            if (zzc.zzb(name, bundle)) {
                if (zzc.zza(origin, name, bundle)) {
                    // The "_r" entry is written into the caller's own bundle, so a bundle that was
                    // passed in is changed by this call.
                    if ("clx".equals(origin) && "_ae".equals(name)) {
                        bundle.putLong("_r", 1L);
                    }

                    this.appMeasurement.logEvent(origin, name, bundle);
                }
            }
        }
    }
}

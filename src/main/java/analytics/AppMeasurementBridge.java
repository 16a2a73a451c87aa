package analytics;

import events.EventSubscriber;

import android.content.Context;
import android.os.Bundle;

import core.AppInstance;
import core.DataCollectionEvent;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMeasurementBridge implements AnalyticsApi {
    private static volatile AnalyticsApi instance;
    final AppMeasurementSdk appMeasurement;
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
        if (instance == null) {
            synchronized (AppMeasurementBridge.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.tracksDataCollectionChanges()) {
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


    private final boolean hasListener(String name) {
        return !name.isEmpty() && this.listeners.containsKey(name) && this.listeners.get(name) != null;
    }

    @Override
    public ListenerRegistration registerListener(String name, AnalyticsListener listener) {
        Preconditions.checkNotNull(listener);
        if (!b_2.d(name)) {
            return null;
        } else if (this.hasListener(name)) {
            return null;
        } else {
            AppMeasurementSdk measurement = this.appMeasurement;
            Object subscriber = null;
            if ("fiam".equals(name)) {
                subscriber = new d_2(measurement, listener);
            } else if ("clx".equals(name)) {
                subscriber = new f_2(measurement, listener);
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
        if (b_2.d(origin)) {
            if (b_2.e(origin, name)) {
                this.appMeasurement.setUserProperty(origin, name, value);
            }

        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (b_2.d(origin)) {
            if (b_2.b(name, bundle)) {
                if (b_2.a(origin, name, bundle)) {
                    if ("clx".equals(origin) && "_ae".equals(name)) {
                        bundle.putLong("_r", 1L);
                    }

                    this.appMeasurement.logEvent(origin, name, bundle);
                }
            }
        }
    }
}

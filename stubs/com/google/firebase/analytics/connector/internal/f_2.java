/*
 * Stand-in for Firebase's Crashlytics ("clx") connector listener (own code): hands every event,
 * with its parameters and time, to the registered listener as a breadcrumb.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import analytics.AnalyticsListener;

public final class f_2 implements AppMeasurementSdk.OnEventListener {
    private final AnalyticsListener listener;

    public f_2(AppMeasurementSdk measurement, AnalyticsListener listener) {
        this.listener = listener;
        measurement.registerOnMeasurementEventListener(this);
    }

    @Override
    public void onEvent(String origin, String name, Bundle params, long timestamp) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putLong("timestampInMillis", timestamp);
        extras.putBundle("params", params == null ? new Bundle() : params);
        listener.onMessageTriggered(3, extras);
    }
}

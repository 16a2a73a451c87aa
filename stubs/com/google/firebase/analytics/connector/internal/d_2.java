/*
 * Stand-in for Firebase's in-app messaging ("fiam") connector listener (own code): hands each
 * public event (no leading "_") that another origin logs to the registered listener.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import analytics.AnalyticsListener;

public final class d_2 implements AppMeasurementSdk.OnEventListener {
    private final AnalyticsListener listener;

    public d_2(AppMeasurementSdk measurement, AnalyticsListener listener) {
        this.listener = listener;
        measurement.registerOnMeasurementEventListener(this);
    }

    @Override
    public void onEvent(String origin, String name, Bundle params, long timestamp) {
        if (name != null && !name.startsWith("_") && !"fiam".equals(origin)) {
            Bundle extras = new Bundle();
            extras.putString("events", name);
            listener.onMessageTriggered(2, extras);
        }
    }
}

/* Stand-in for a Google Analytics tracker (an analytics service): a hit is only logged. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Tracker {
    public Tracker(Context context) {
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit);
    }
}

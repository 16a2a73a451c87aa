package analytics;

import android.os.Bundle;

/** Told of the measurement events that a registered "fiam" or "clx" listener watches. */
public interface AnalyticsListener {
    void onMessageTriggered(int reason, Bundle extras);
}

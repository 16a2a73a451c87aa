/*
 * Declares the analytics calls: registering a named listener, setting user properties and logging
 * events.
 */
package analytics;

import android.os.Bundle;

public interface AnalyticsApi {
    ListenerRegistration registerListener(String name, AnalyticsListener listener);

    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle bundle);
}

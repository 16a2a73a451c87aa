package analytics;

import com.google.firebase.analytics.connector.AnalyticsConnector;

/** Told of the measurement events that a registered "fiam" or "clx" listener watches. */
public interface AnalyticsListener extends AnalyticsConnector.AnalyticsConnectorListener {
}

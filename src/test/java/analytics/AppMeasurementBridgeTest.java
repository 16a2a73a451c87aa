/*
 * Drives AppMeasurementBridge over a subclass of AppMeasurementSdk. Its logEvent and
 * setUserProperty overrides record each forwarded call as a string in calls, and its listener
 * registration keeps the bridge's listeners in eventListeners. Each test compares calls with the
 * expected list, so a refused call shows only by being absent. The listener test fires every kept
 * SDK listener by hand to see which AnalyticsListener hears the event.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMeasurementBridgeTest {
    private final List<String> calls = new ArrayList<>();
    private final List<AppMeasurementSdk.OnEventListener> eventListeners = new ArrayList<>();
    /**
     * JUnit builds a new test instance for each test, so the bridge, calls and eventListeners
     * start empty every time.
     */
    private final AppMeasurementBridge bridge = new AppMeasurementBridge(new AppMeasurementSdk(null) {
        @Override
        public void logEvent(String origin, String name, Bundle params) {
            calls.add("logEvent " + origin + " " + name + " " + new ArrayList<>(params.keySet()));
        }

        @Override
        public void setUserProperty(String origin, String name, Object value) {
            calls.add("setUserProperty " + origin + " " + name + " " + value);
        }

        @Override
        public void registerOnMeasurementEventListener(OnEventListener listener) {
            eventListeners.add(listener);
        }
    });

    private static Bundle bundleOf(String key) {
        Bundle bundle = new Bundle();
        bundle.putString(key, "v");
        return bundle;
    }

    @Test
    public void logEventForwardsAllowedEventsAndDropsRefusedOnes() {
        bridge.logEvent("fcm", "promo_view", bundleOf("item"));
        bridge.logEvent("clx", "_ae", null);
        bridge.logEvent("app", "promo_view", null);
        bridge.logEvent("fcm", "_e", null);
        bridge.logEvent("fcm", "promo_view", bundleOf("_dbg"));
        bridge.logEvent("clx", "_cmp", bundleOf("source"));
        // Only two calls arrive: fcm's promo_view with its item key, and clx's _ae, whose null
        // bundle arrives holding an _r key. The app origin, the _e name, the _dbg key and clx's
        // _cmp are refused.
        assertEquals(List.of("logEvent fcm promo_view [item]", "logEvent clx _ae [_r]"), calls);
    }

    @Test
    public void setUserPropertyForwardsAllowedPropertiesAndDropsRefusedOnes() {
        bridge.setUserProperty("fcm", "_ln", "campaign");
        bridge.setUserProperty("clx", "_ln", "campaign");
        bridge.setUserProperty("app", "level", 3);
        bridge.setUserProperty("fiam", "_ltv_USD", 3);
        // Only fcm's _ln passes; the same name from clx, the app origin and fiam's _ltv_USD are
        // dropped.
        assertEquals(List.of("setUserProperty fcm _ln campaign"), calls);
    }

    @Test
    public void registerListenerTakesFiamAndClxOnceEach() {
        List<String> messages = new ArrayList<>();
        AnalyticsListener listener = (reason, extras) -> messages.add(reason + " " + extras.getString("events"));
        assertNotNull(bridge.registerListener("fiam", listener));
        // A second fiam registration gets null, as do the fcm and app names.
        assertNull(bridge.registerListener("fiam", listener));
        assertNotNull(bridge.registerListener("clx", (reason, extras) -> messages.add(reason + " " + extras.getString("name"))));
        assertNull(bridge.registerListener("fcm", listener));
        assertNull(bridge.registerListener("app", listener));
        for (AppMeasurementSdk.OnEventListener eventListener : eventListeners) {
            // Each SDK listener gets fcm's promo_view with null params at timestamp 5; the clx
            // listener reports reason 3 with the event name.
            eventListener.onEvent("fcm", "promo_view", null, 5L);
        }
        // fiam hears only the event names handed to it, none here; clx hears this one.
        assertEquals(List.of("3 promo_view"), messages);
    }
}

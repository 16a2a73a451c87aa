/*
 * Tests NativeCrashBridge, which wraps a NativeComponent that is handed over later through a
 * Deferred. The fake Deferred queues handlers while provided is null and calls them at once after
 * that, and provide() releases the queued handlers. Before the component arrives, the bridge
 * answers false and returns a file provider whose methods give null, and a session it is asked to
 * open waits until the component comes. After that, each call reaches the component, which records
 * opened sessions in calls.
 */
package crash.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;

import org.junit.Test;

public class NativeCrashBridgeTest {
    // Firebase's component runtime hands the component over once it is there: handlers wait until
    // then, later ones run at once.
    private final List<Deferred.DeferredHandler<NativeComponent>> waiting = new ArrayList<>();
    private NativeComponent provided;
    /**
     * The lambda is the Deferred's whenAvailable. Each handler receives a provider that yields the
     * component.
     */
    private final NativeCrashBridge bridge = new NativeCrashBridge((Deferred<NativeComponent>) handler -> {
        if (provided == null) {
            waiting.add(handler);
        } else {
            handler.handle(() -> provided);
        }
    });
    private final List<String> calls = new ArrayList<>();
    /**
     * Every method of this proxy returns null. The tests use it only as an object identity,
     * checked with assertSame.
     */
    private final NativeFileProvider files = (NativeFileProvider) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {NativeFileProvider.class}, (proxy, method, args) -> null);
    private final NativeComponent component = new NativeComponent() {
        public void prepareNativeSession(String sessionId, String extra, long timestamp, StaticSessionData sessionData) {
            // Session id, extra and timestamp go into one string, so a single assertEquals checks
            // the arguments and how many calls arrived.
            calls.add("open " + sessionId + " " + extra + " " + timestamp);
        }

        public NativeFileProvider getSessionFileProvider(String sessionId) {
            return files;
        }

        public boolean hasCrashDataForCurrentSession() {
            return true;
        }

        public boolean hasCrashDataForSession(String sessionId) {
            // Only "s1" has crash data, so the forwarding test can tell a true answer from a false
            // one.
            return "s1".equals(sessionId);
        }
    };

    @Test
    public void answersFalseAndNoFilesBeforeTheComponentArrives() {
        assertFalse(bridge.hasCrashDataForCurrentSession());
        assertFalse(bridge.hasCrashDataForSession("s1"));
        NativeFileProvider noOp = bridge.getSessionFileProvider("s1");
        assertNull(noOp.a());
        assertNull(noOp.getApplicationExitInfo());
        assertNull(noOp.g());
    }

    @Test
    public void opensADeferredSessionOnceTheComponentIsProvided() {
        bridge.prepareNativeSession("s1", "gen", 5L, null);
        // The session request was made before any component existed, so it must be held back
        // rather than lost.
        assertTrue(calls.isEmpty());
        provide();
        assertEquals(List.of("open s1 gen 5"), calls);
    }

    @Test
    public void forwardsToTheComponentOnceProvided() {
        provide();
        assertTrue(bridge.hasCrashDataForCurrentSession());
        assertTrue(bridge.hasCrashDataForSession("s1"));
        assertFalse(bridge.hasCrashDataForSession("s2"));
        assertSame(files, bridge.getSessionFileProvider("s1"));
        bridge.prepareNativeSession("s2", "gen", 6L, null);
        assertEquals(List.of("open s2 gen 6"), calls);
    }

    private void provide() {
        // provided is set first, so any handler registered from now on runs at once. The queued
        // handlers then run in the order they were added.
        provided = component;
        for (Deferred.DeferredHandler<NativeComponent> handler : waiting) {
            handler.handle(() -> component);
        }
    }
}

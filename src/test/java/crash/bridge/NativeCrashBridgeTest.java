package crash.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import n1.d0_2;

import org.junit.Test;

public class NativeCrashBridgeTest {
    private final d2.a_2<NativeComponent> deferred = new d2.a_2<>();
    private final NativeCrashBridge bridge = new NativeCrashBridge(deferred);
    private final List<String> calls = new ArrayList<>();
    private final NativeFileProvider files = (NativeFileProvider) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {NativeFileProvider.class}, (proxy, method, args) -> null);
    private final NativeComponent component = new NativeComponent() {
        public void a(String sessionId, String extra, long timestamp, d0_2 sessionData) {
            calls.add("a " + sessionId + " " + extra + " " + timestamp);
        }

        public NativeFileProvider b(String sessionId) {
            return files;
        }

        public boolean c() {
            return true;
        }

        public boolean d(String sessionId) {
            return "s1".equals(sessionId);
        }
    };

    @Test
    public void answersFalseAndNoFilesBeforeTheComponentArrives() {
        assertFalse(bridge.c());
        assertFalse(bridge.d("s1"));
        NativeFileProvider noOp = bridge.b("s1");
        assertNull(noOp.a());
        assertNull(noOp.d());
        assertNull(noOp.g());
    }

    @Test
    public void opensADeferredSessionOnceTheComponentIsProvided() {
        bridge.a("s1", "gen", 5L, new d0_2());
        assertTrue(calls.isEmpty());
        deferred.provide(() -> component);
        assertEquals(List.of("a s1 gen 5"), calls);
    }

    @Test
    public void forwardsToTheComponentOnceProvided() {
        deferred.provide(() -> component);
        assertTrue(bridge.c());
        assertTrue(bridge.d("s1"));
        assertFalse(bridge.d("s2"));
        assertSame(files, bridge.b("s1"));
        bridge.a("s2", "gen", 6L, new d0_2());
        assertEquals(List.of("a s2 gen 6"), calls);
    }
}

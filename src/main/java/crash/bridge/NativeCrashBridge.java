package crash.bridge;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.util.LogHelper;
import n1.b0_2;
import n1.d0_2;

/**
 * Stands in for a native component that may become available later. Until it does, queries answer
 * false, file lookups get NO_OP, and session opens wait in the deferred queue.
 */
public final class NativeCrashBridge implements NativeComponent {
    private static final NativeFileProvider NO_OP = new NoOpFileProvider();
    private final d2.a_2 deferred;
    /**
     * Set from the availability callback. AtomicReference makes the value visible to threads
     * calling the query methods.
     */
    private final AtomicReference<NativeComponent> nativeRef = new AtomicReference<>(null);

    public NativeCrashBridge(d2.a_2 deferred) {
        this.deferred = deferred;
        // Registers for the component without blocking. Nothing here waits for it to arrive.
        deferred.a(provider -> onNativeAvailable(provider));
    }

    private void onNativeAvailable(d2.b_2 provider) {
        LogHelper.logEvent("Crashlytics native component now available.");
        this.nativeRef.set((NativeComponent) provider.get());
    }

    private static void openSessionNow(String sessionId, String extra, long timestamp, d0_2 sessionData, d2.b_2 provider) {
        ((NativeComponent) provider.get()).a(sessionId, extra, timestamp, sessionData);
    }

    @Override // crash.bridge.NativeComponent
    public void a(final String sessionId, final String extra, final long timestamp, final d0_2 sessionData) {
        LogHelper.logEvent("Deferring native open session: " + sessionId);
        // The call is queued until the native component becomes available.
        this.deferred.a(provider -> openSessionNow(sessionId, extra, timestamp, sessionData, provider));
    }

    @Override // crash.bridge.NativeComponent
    public NativeFileProvider b(String sessionId) {
        NativeComponent nativeComponent = this.nativeRef.get();
        if (nativeComponent == null) {
            // Every getter of NO_OP returns null, so callers must handle missing files before the
            // component arrives.
            return NO_OP;
        }
        return nativeComponent.b(sessionId);
    }

    @Override // crash.bridge.NativeComponent
    public boolean c() {
        NativeComponent nativeComponent = this.nativeRef.get();
        // Without a component this answers false, not an error.
        return nativeComponent != null && nativeComponent.c();
    }

    @Override // crash.bridge.NativeComponent
    public boolean d(String sessionId) {
        NativeComponent nativeComponent = this.nativeRef.get();
        return nativeComponent != null && nativeComponent.d(sessionId);
    }

    private static final class NoOpFileProvider implements NativeFileProvider {
        @Override // crash.bridge.NativeFileProvider
        public File a() {
            return null;
        }

        @Override // crash.bridge.NativeFileProvider
        public File b() {
            return null;
        }

        @Override // crash.bridge.NativeFileProvider
        public File c() {
            return null;
        }

        @Override // crash.bridge.NativeFileProvider
        public b0_2.a_2 d() {
            return null;
        }

        @Override // crash.bridge.NativeFileProvider
        public File e() {
            return null;
        }

        @Override // crash.bridge.NativeFileProvider
        public File f() {
            return null;
        }

        @Override // crash.bridge.NativeFileProvider
        public File g() {
            return null;
        }
    }
}

/*
 * Stands in for the Crashlytics native component until a Deferred provider delivers it, so callers
 * can use it right away. When the provider arrives, the real component is stored in an
 * AtomicReference and query calls forward to it. Before then, the queries answer false or a
 * provider whose methods all return null. Session opening is not dropped: each request is queued
 * on the Deferred and replayed against the real component once it is available.
 */
package crash.bridge;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.util.LogHelper;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public final class NativeCrashBridge implements NativeComponent {
    /**
     * Shared fallback returned by getSessionFileProvider while no native component is set.
     */
    private static final NativeFileProvider NO_OP = new NoOpFileProvider();
    private final Deferred deferred;
    /**
     * Null until onNativeAvailable runs; atomic so the callback thread and callers see the same
     * value without locking.
     */
    private final AtomicReference<NativeComponent> nativeRef = new AtomicReference<>(null);

    public NativeCrashBridge(Deferred deferred) {
        this.deferred = deferred;
        // Registers for arrival; if the provider is already available, the Deferred may invoke the
        // callback at once.
        deferred.whenAvailable(provider -> onNativeAvailable(provider));
    }

    private void onNativeAvailable(Provider provider) {
        LogHelper.logEvent("Crashlytics native component now available.");
        this.nativeRef.set((NativeComponent) provider.get());
    }

    /**
     * Runs once the provider is available and forwards the queued session open to the real
     * component.
     */
    private static void openSessionNow(String sessionId, String extra, long timestamp, StaticSessionData sessionData, Provider provider) {
        ((NativeComponent) provider.get()).prepareNativeSession(sessionId, extra, timestamp, sessionData);
    }

    @Override // crash.bridge.NativeComponent
    public void prepareNativeSession(final String sessionId, final String extra, final long timestamp, final StaticSessionData sessionData) {
        LogHelper.logEvent("Deferring native open session: " + sessionId);
        // The call is queued until the native component becomes available.
        this.deferred.whenAvailable(provider -> openSessionNow(sessionId, extra, timestamp, sessionData, provider));
    }

    @Override // crash.bridge.NativeComponent
    public NativeFileProvider getSessionFileProvider(String sessionId) {
        // The reference is read once into a local, so the null check and the forwarded call use
        // the same instance.
        NativeComponent nativeComponent = this.nativeRef.get();
        if (nativeComponent == null) {
            return NO_OP;
        }
        return nativeComponent.getSessionFileProvider(sessionId);
    }

    @Override // crash.bridge.NativeComponent
    public boolean hasCrashDataForCurrentSession() {
        NativeComponent nativeComponent = this.nativeRef.get();
        // Before the native component is set, there is no crash data to report, so false is
        // returned.
        return nativeComponent != null && nativeComponent.hasCrashDataForCurrentSession();
    }

    @Override // crash.bridge.NativeComponent
    public boolean hasCrashDataForSession(String sessionId) {
        NativeComponent nativeComponent = this.nativeRef.get();
        return nativeComponent != null && nativeComponent.hasCrashDataForSession(sessionId);
    }

    /**
     * Fallback provider whose methods all return null, so callers must treat each file and the
     * exit info as possibly absent.
     */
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
        public CrashlyticsReport.ApplicationExitInfo getApplicationExitInfo() {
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

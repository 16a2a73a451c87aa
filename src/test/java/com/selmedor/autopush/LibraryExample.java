/*
 * Runs library calls on fixed input and prints each result with an "[example]" prefix; it asserts
 * nothing. In order it shows a digest, a cipher applied twice, and CryptoUtil's encrypt and
 * decrypt. The signature step must come before those last two calls. It then shows the analytics
 * bridge's listener registrations and event calls. Last comes NativeCrashBridge, before and after
 * its native component arrives. The deferred handlers are collected first and run only after
 * prepareNativeSession, so the output shows what the bridge answers with and without its
 * component.
 */
package com.selmedor.autopush;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;

import analytics.AnalyticsApi;
import analytics.AppMeasurementBridge;
import app.util.CryptoUtil;
import com.tnkfactory.ad.digest.Md5Digest;
import com.tnkfactory.framework.crypto.Rc4Cipher;
import crash.bridge.NativeComponent;
import crash.bridge.NativeCrashBridge;
import crash.bridge.NativeFileProvider;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the library calls of the first commit on fixed input and prints each result. Run through the
 * README's library example command. (app.sequences is package-internal, so it is not called here.)
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        // One digest object is reused. The second line is taken after "def" is fed to the same
        // object that already produced the first.
        Md5Digest md5 = new Md5Digest();
        md5.update("abc".getBytes(StandardCharsets.US_ASCII));
        print("md5(\"abc\") = " + CryptoUtil.toHex(md5.digest()));
        md5.update("def".getBytes(StandardCharsets.US_ASCII));
        print("md5(\"abc\" + \"def\") = " + CryptoUtil.toHex(md5.digest()));

        byte[] data = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        // transformBytes rewrites data in place, so after this line data holds the output, printed
        // as hex.
        new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).scheduleKey().transformBytes(data, 0, data.length);
        print("rc4(key \"Key\", \"Plaintext\") = " + CryptoUtil.toHex(data));
        // A second cipher built from the same key starts from the same scheduled state and runs
        // over that output. The next line prints the result as text.
        new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).scheduleKey().transformBytes(data, 0, data.length);
        print("rc4(key \"Key\", that) = \"" + new String(data, StandardCharsets.US_ASCII) + "\"");

        Context context = RuntimeEnvironment.getApplication();
        // The device signs the installed package; Robolectric's package needs a signature given.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
        // decrypt below gets exactly the string encrypt returned, with the same context, so the
        // two lines show the round trip.
        String cipherText = CryptoUtil.encrypt(context, "user01");
        print("CryptoUtil.encrypt(\"user01\") = " + cipherText + " (IV, then cipher text)");
        print("CryptoUtil.decrypt(that) = \"" + CryptoUtil.decrypt(context, cipherText) + "\"");

        // The app instance answers with fixed settings: it does not track collection changes, and
        // collection is on by default. The subscriber ignores every subscription.
        AnalyticsApi analytics = AppMeasurementBridge.getInstance(new core.AppInstance() {
            public boolean tracksDataCollectionChanges() { return false; }
            public boolean isDataCollectionDefaultEnabled() { return true; }
        }, context, new events.EventSubscriber() {
            public <T> void subscribe(Class<T> type, java.util.concurrent.Executor executor, Handler<? super T> handler) { }
        });
        print("AppMeasurementBridge.getInstance(...) = " + analytics.getClass().getSimpleName());
        // "fiam" is registered twice, to print whether the second call also gets a registration,
        // and then "fcm" is tried.
        print("registerListener(\"fiam\") gives a registration: " + (analytics.registerListener("fiam", (reason, extras) -> { }) != null));
        print("registerListener(\"fiam\") again gives a registration: " + (analytics.registerListener("fiam", (reason, extras) -> { }) != null));
        print("registerListener(\"fcm\") gives a registration: " + (analytics.registerListener("fcm", (reason, extras) -> { }) != null));
        // These calls return nothing to print; the line below only records that they returned.
        analytics.logEvent("fcm", "promo_view", new Bundle());
        analytics.setUserProperty("fcm", "level", "3");
        print("logEvent(\"fcm\", \"promo_view\") and setUserProperty(\"fcm\", \"level\", \"3\") returned"
                + " (without Play services the SDK collects nothing)");

        // Firebase's component runtime holds the handlers until the native component is there.
        List<Deferred.DeferredHandler<NativeComponent>> waiting = new ArrayList<>();
        // The Deferred is a method reference that stores each handler instead of running it.
        // Nothing reaches a native component until the forEach below.
        NativeCrashBridge crash = new NativeCrashBridge((Deferred<NativeComponent>) waiting::add);
        NativeFileProvider files = crash.getSessionFileProvider("s1");
        // files is the provider the bridge hands out for "s1" while it has no component; the
        // component below returns the same object.
        print("NativeCrashBridge before provide: hasCrashDataForCurrentSession() = " + crash.hasCrashDataForCurrentSession()
                + ", getSessionFileProvider(\"s1\").a() = " + files.a());
        // Called while no component exists. The component's own prepareNativeSession prints a line
        // only if this call is passed on after a handler runs.
        crash.prepareNativeSession("s1", "generator", 1700000000L, null);
        print("NativeCrashBridge prepareNativeSession(\"s1\", ...) deferred; providing the native component");
        NativeComponent component = new NativeComponent() {
            public void prepareNativeSession(String sessionId, String extra, long timestamp, StaticSessionData sessionData) {
                print("  native component: open session " + sessionId + " " + extra + " " + timestamp);
            }
            public NativeFileProvider getSessionFileProvider(String sessionId) { return files; }
            public boolean hasCrashDataForCurrentSession() { return true; }
            public boolean hasCrashDataForSession(String sessionId) { return "s1".equals(sessionId); }
        };
        // Runs every stored handler with a provider of the component, as the component runtime
        // does once the component is available.
        waiting.forEach(handler -> handler.handle(() -> component));
        print("NativeCrashBridge after provide: hasCrashDataForCurrentSession() = " + crash.hasCrashDataForCurrentSession()
                + ", hasCrashDataForSession(\"s1\") = " + crash.hasCrashDataForSession("s1")
                + ", hasCrashDataForSession(\"s2\") = " + crash.hasCrashDataForSession("s2"));
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}

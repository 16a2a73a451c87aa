package crash.bridge;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

/** The native crash component: opens a session, gives its files and answers crash-data queries. */
public interface NativeComponent {
    void prepareNativeSession(String sessionId, String extra, long timestamp, StaticSessionData sessionData);

    NativeFileProvider getSessionFileProvider(String sessionId);

    boolean hasCrashDataForCurrentSession();

    boolean hasCrashDataForSession(String sessionId);
}

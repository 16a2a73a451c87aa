package crash.bridge;

import n1.d0_2;

/** The native crash component: a opens a session, b gives its files, c and d answer queries. */
public interface NativeComponent {
    void a(String sessionId, String extra, long timestamp, d0_2 sessionData);

    NativeFileProvider b(String sessionId);

    boolean c();

    boolean d(String sessionId);
}

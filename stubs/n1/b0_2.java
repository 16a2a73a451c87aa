/* Stand-in for Crashlytics' crash report model; a_2 is its application-exit info: opaque values. */
package n1;

public final class b0_2 {
    public static final class a_2 {
    }
}

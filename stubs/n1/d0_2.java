/* Stand-in for Crashlytics' session metadata handed to the native component: an opaque value. */
package n1;

public final class d0_2 {
}

/*
 * Static logging entry points; logEvent routes through logMessage, passing a fixed first argument.
 */
package app.util;

public abstract class LogHelper {
    public static void logMessage(String message, String context) {
    }

    public static void logEvent(String message) {
        logMessage("LYK", message);
    }

    public static void logWarning(String warning, String message) {
    }

    public static void logError(String message, String error) {
    }
}

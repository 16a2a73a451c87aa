/*
 * Stand-in for Firebase's analytics-connector checks (own rules): which origins may log, and which
 * event names, parameters and user properties they may use.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class b_2 {
    private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList("fcm", "fiam", "fdl", "frc", "clx", "fp"));
    private static final Set<String> RESERVED_EVENTS = new HashSet<>(Arrays.asList(
            "ad_activeview", "ad_click", "ad_exposure", "ad_query", "ad_reward", "app_background",
            "app_clear_data", "app_exception", "app_remove", "app_update", "first_open", "in_app_purchase",
            "notification_dismiss", "notification_foreground", "notification_open", "notification_receive",
            "os_update", "session_start", "user_engagement"));
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** An origin that may log through the connector. */
    public static boolean d(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    /** An event that may be logged: a valid, unreserved name with unreserved parameter names. */
    public static boolean b(String name, Bundle params) {
        if (!isValidName(name, 40) || RESERVED_EVENTS.contains(name)) {
            return false;
        }
        if (params != null) {
            for (String key : params.keySet()) {
                if (!isValidName(key, 40)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The origin may log this event: campaign events only from the messaging origins. */
    public static boolean a(String origin, String name, Bundle params) {
        if ("_cmp".equals(name)) {
            return ("fcm".equals(origin) || "fdl".equals(origin) || "fiam".equals(origin))
                    && params != null && params.containsKey("source");
        }
        return !(params != null && params.containsKey("_ln") && !"fcm".equals(origin));
    }

    /** The origin may set this user property: "_ln" only from fcm, "_fot" only from fiam. */
    public static boolean e(String origin, String name) {
        if ("_ln".equals(name)) {
            return "fcm".equals(origin);
        }
        if ("_fot".equals(name)) {
            return "fiam".equals(origin);
        }
        return isValidName(name, 24);
    }

    private static boolean isValidName(String name, int maxLength) {
        if (name == null || name.isEmpty() || name.length() > maxLength || !NAME.matcher(name).matches()) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}

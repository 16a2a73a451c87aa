/* Stand-in for the Facebook SDK's app-activation call (an ad and analytics service): does nothing. */
package com.facebook;

import android.content.Context;

public final class n_2 {
    public static void h(Context context, String applicationId) {
    }
}

/* Stand-in for the Tnk ad SDK's session start (an ad service): does nothing. */
package com.tnkfactory.ad;

import android.content.Context;

public final class TnkSession {
    public static void applicationStarted(Context context) {
    }
}

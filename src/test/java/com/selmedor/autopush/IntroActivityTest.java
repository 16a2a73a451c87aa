/*
 * Checks how IntroActivity ends when its startup check with the server does not pass. A refusal
 * from the local ApiServer brings up a reinstall dialog whose positive button finishes the
 * activity. No server at all brings up a toast and then a finish. Neither case starts another
 * activity.
 */
package com.selmedor.autopush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void refusedIntegrityCheckShowsTheReinstallDialog() throws Exception {
        ApiServer.start("0.0.0");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The answer arrives off the main thread, so the test polls until the dialog exists.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.a_igt), Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(null, Shadows.shadowOf(intro).getNextStartedActivity());

        // Makes Robolectric check that a started activity resolves, so a start from the button
        // would throw instead of passing unnoticed.
        Shadows.shadowOf(intro.getApplication()).checkActivities(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void noServerToastsAndFinishes() throws Exception {
        // Stopped before the activity is built, so its first request finds no server.
        ApiServer.stop();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.waitFor(intro::isFinishing);
        assertEquals(intro.getString(R.string.fail_network_with_server), ShadowToast.getTextOfLatestToast());
        assertTrue(Shadows.shadowOf(intro).getNextStartedActivity() == null);
    }
}

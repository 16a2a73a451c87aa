/*
 * Robolectric tests of the biometric login offer that Home shows when it comes back after a login
 * finished on the login screen. Each test builds Home and sends it to the background. It then
 * completes a login by navigating to the success link, resumes Home and inspects the latest dialog
 * or started activity. Device biometric state is set before the login, and the stored biometric
 * app version decides whether the tests expect an offer at all.
 */
package com.selmedor.autopush;

import static com.selmedor.autopush.LoginActivityTest.deviceBiometrics;
import static com.selmedor.autopush.LoginActivityTest.loaded;
import static com.selmedor.autopush.LoginActivityTest.navigate;
import static com.selmedor.autopush.LoginActivityTest.startLogin;
import static com.selmedor.autopush.LoginActivityTest.tap;
import static com.selmedor.autopush.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import app.preferences.AppPreferences;
import ui.dialog.TwoButtonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BiometricOfferTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Home goes behind the login screen, the user logs in there, and Home comes back. */
    private HomeActivity loginAndReturnHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Pausing and stopping puts Home behind the login screen. The restart and resume below
        // then replay Home returning to the front, which is the point where the tests look for the
        // offer.
        home.pause().stop();
        // The login screen finishes by its page navigating to the success link, which carries
        // memberID=user01.
        navigate(startLogin(), "carportallogin://success?memberID=user01");
        return home.restart().resume().get();
    }

    @Test
    public void aLoginOffersBiometricLoginThroughTheLoginScreen() {
        HomeActivity home = loginAndReturnHome();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.select_biometric_login_use_yn), text(offer));
        // Showing the offer already stores the app version "3.1.50". The third test relies on that
        // stored version to expect no further offer.
        assertEquals("3.1.50", AppPreferences.getAppVersionForBiometricLogin(context));
        assertFalse(AppPreferences.getSucceedLoginBefore(context));
        // Tapping tvBtn2 makes Home start an activity. That intent is replayed into a real
        // LoginActivity to check which page it loads.
        tap(offer, R.id.tvBtn2);
        Intent started = shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertEquals("https://auth.carsite.example/login/biometry", loaded(login));
    }

    @Test
    public void withoutEnrolledBiometricsTheOfferLeadsToTheEnrolmentGuide() {
        // Hardware present but nothing enrolled, so accepting must show the registration message
        // instead of starting any activity.
        deviceBiometrics(true, BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        HomeActivity home = loginAndReturnHome();
        tap(ShadowDialog.getLatestDialog(), R.id.tvBtn2);
        assertEquals(home.getString(R.string.request_biometric_info_registration_message), text(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void noOfferWithoutHardwareOrOnTheSameAppVersion() {
        // Two rounds run: first without hardware, then with hardware but the version already
        // stored. The final assertion checks every dialog shown across both rounds.
        deviceBiometrics(false, 0);
        loginAndReturnHome();
        deviceBiometrics(true, 0);
        AppPreferences.setAppVersionForBiometricLogin(context, "3.1.50");
        loginAndReturnHome();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof TwoButtonDialog));
    }
}

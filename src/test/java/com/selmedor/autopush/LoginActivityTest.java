/*
 * Tests LoginActivity under Robolectric. It checks which address the activity loads for each kind
 * of start intent and which hosts it refuses. It checks how the page's biometry links are answered
 * through dialogs, the BiometricPrompt and page script. It also checks what is stored and reported
 * when the page signals a successful login. The static helpers wrap the shadows: they start the
 * activity, navigate its WebView, set and trigger the fingerprint hardware, and read dialogs.
 * Preferences set through AppPreferences persist between steps of a test, so each test sets them
 * before starting the activity.
 */
package com.selmedor.autopush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import apiserver.ApiServer;
import app.preferences.AppPreferences;
import app.util.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The application context, used both for preferences and for building the activity's intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signThePackage() {
        // Android signs every installed package; Robolectric's package has no signature until given one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
    }

    /** The device's fingerprint hardware: the shadow answers canAuthenticate with what is set here. */
    static void deviceBiometrics(boolean connected, int answer) {
        // Extracts the Robolectric shadow behind the real BiometricManager service, so what is set
        // here is what the activity sees when it asks. The answer value goes to
        // setAuthenticatorType unchanged; the tests pass BiometricManager status codes through it.
        ShadowBiometricManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(connected);
        manager.setAuthenticatorType(answer);
    }

    static LoginActivity start(Intent intent) {
        // setup() runs create, start and resume, so the first page load has already been requested
        // when the activity is returned.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static LoginActivity startLogin() {
        return start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("type", "login"));
    }

    static void navigate(BaseActivity activity, String url) {
        // Hands the address to the WebViewClient as a link the page followed. Idling the main
        // looper then runs any dialog or prompt work posted in reaction.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finger on the sensor: the prompt's session succeeds, as the hardware reports it. */
    static void deviceAuthenticates() {
        // Completes whichever prompt session the activity opened; idling delivers the success
        // callback before the caller checks anything.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded(BaseActivity activity) {
        // Null when the WebView was never asked to load anything, which
        // addressesOfOtherSitesAreNotLoaded uses to show a refused address.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static String script(BaseActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    static void tap(Dialog dialog, int buttonId) {
        // Buttons are found by id in the dialog's custom layout; idling runs whatever the click
        // posts.
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString();
    }

    @Test
    public void typeLoginLoadsTheLoginPageWithThePushIdAndSavedIdCookies() {
        AppPreferences.setPushId(context, "push-1");
        AppPreferences.setSaveId(context, true);
        AppPreferences.setId(context, "user01");
        LoginActivity login = startLogin();
        assertEquals("https://login.carportal.example/login?sReturnUrl=https://app.carportal.example/", loaded(login));
        // The push id goes into a cookie for the app host; with saveId on, the stored id goes into
        // a cookie for the parent domain.
        assertEquals("dasysMobileInfo=push-1", CookieManager.getInstance().getCookie("app.carportal.example"));
        assertTrue(CookieManager.getInstance().getCookie(".carportal.example").contains("saveId=user01"));
    }

    @Test
    public void browserRedirectAndLinkUrlStarts() {
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("carportallogincar://browser?redirectUrl=https://m.shop.example/page"));
        LoginActivity login = start(redirect);
        assertEquals("https://m.shop.example/page", loaded(login));
        // A browser redirect also sets the reload flag to "Y".
        assertEquals("Y", AppPreferences.getReloadFlag(context));
        // The same scheme redirecting to another site finishes instead of loading.
        assertTrue(start(new Intent(redirect).setData(Uri.parse(
                "carportallogincar://browser?redirectUrl=https://other.example/"))).isFinishing());
        login = start(new Intent(context, LoginActivity.class).putExtra("linkUrl", "https://m.shop.example/link"));
        assertEquals("https://m.shop.example/link", loaded(login));
    }

    @Test
    public void addressesOfOtherSitesAreNotLoaded() {
        // A url extra naming another site is ignored, and the default login address loads instead.
        LoginActivity login = start(new Intent(context, LoginActivity.class).putExtra("type", "login")
                .putExtra("url", "https://other.example/login"));
        assertEquals("https://login.carportal.example/login?sReturnUrl=https://app.carportal.example/", loaded(login));
        assertEquals("https://auth.carsite.example/login/biometry", loaded(start(new Intent(context, LoginActivity.class)
                .putExtra("linkUrl", "https://auth.carsite.example/login/biometry"))));
        // A linkUrl for an unlisted host loads nothing at all.
        assertNull(loaded(start(new Intent(context, LoginActivity.class).putExtra("linkUrl", "https://other.example/x"))));
        // The allowed host inside the query string does not count; only the redirect's own host is
        // checked.
        assertTrue(start(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "carportallogincar://browser?redirectUrl=https://other.example/?next=m.shop.example"))).isFinishing());
    }

    @Test
    public void biometryTypeAnswersByTheDevicesStatus() {
        LoginActivity login = startLogin();
        // With the shadow's default settings the device offers biometric login. tvBtn2 accepts,
        // and the page hears 'true'.
        navigate(login, login.biometryTypeUrl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.enroll_biometric_login), text(dialog));
        tap(dialog, R.id.tvBtn2);
        assertEquals("checkBiometryType('true')", script(login));

        // With canAuthenticate failing, tapping tvBtn in the dialog that follows leads the page to
        // hear 'false'.
        deviceBiometrics(false, 0);
        navigate(login, login.biometryTypeUrl);
        tap(ShadowDialog.getLatestDialog(), R.id.tvBtn);
        assertEquals("checkBiometryType('false')", script(login));

        // No enrolled fingerprint brings up a dialog asking the user to register one.
        deviceBiometrics(true, BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        navigate(login, login.biometryTypeUrl);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.request_biometric_info_registration_message), text(dialog));

        deviceBiometrics(true, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        navigate(login, login.biometryTypeUrl);
        // Unavailable hardware opens no new dialog: the latest one is still the registration
        // request.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithIdThenLaterAnswersThePageAndFinishes() {
        LoginActivity login = startLogin();
        // The id is appended to the start-with-id address. A successful prompt makes the page load
        // biometryResult with that id and 'true' as a javascript: URL.
        navigate(login, login.biometryStartWithIdUrl + "user01");
        deviceAuthenticates();
        assertEquals("javascript:biometryResult('user01', 'true')", loaded(login));
        assertTrue(AppPreferences.getBiometricAuthSuccess(context));
        // biometryLater reports the same id with 'false' through evaluated script, then sets
        // RESULT_OK and finishes.
        navigate(login, login.biometryLaterUrl);
        assertEquals("biometryResult('user01', 'false')", script(login));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void startUsesTheStoredIdOnlyWhenThereIsOne() throws Exception {
        LoginActivity login = startLogin();
        navigate(login, login.biometryStartUrl);
        // Without biometric login enabled and a stored id, no prompt is opened.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        AppPreferences.setBiometricLoginEnabled(context, true);
        // Stored encrypted, the same form the activity writes after a biometric login, as the last
        // test shows.
        AppPreferences.setBiometryUserId(context, CryptoUtil.encrypt(context, "user01"));
        navigate(login, login.biometryStartUrl);
        deviceAuthenticates();
        assertEquals("javascript:biometryResult('user01', 'true')", loaded(login));
    }

    @Test
    public void loginSuccessStoresTheLoginAndFinishesWithItsResult() throws Exception {
        // The login success reports the device to the server, where it is looked up by its push
        // id.
        ApiServer server = ApiServer.start("0.0.0");
        AppPreferences.setPushId(context, "push-2");
        LoginActivity login = startLogin();
        // The success link carries the member's id and sequence and the autoLogin and saveId flags
        // as query parameters.
        navigate(login, "carportallogin://success?memberID=user01&memberSeq=77&autoLogin=true&saveId=true");
        // The report is sent off the main thread, so the test waits until the server's record for
        // push-2 shows chat "N" and memberSeq "77".
        TestSupport.waitFor(() -> server.device("push-2") != null && "N".equals(server.device("push-2").chat)
                && "77".equals(server.device("push-2").memberSeq));
        assertEquals("B", server.device("push-2").comment);
        assertEquals("77", AppPreferences.getMemberSeq(context));
        assertEquals("user01", AppPreferences.getId(context));
        assertTrue(AppPreferences.getAutoLogin(context));
        // The stored cookie is built from the push id, in the same form as the login page's
        // cookie.
        assertEquals("dasysMobileInfo=push-2", AppPreferences.getCookie(context));
        assertTrue(AppPreferences.getSucceedLoginBefore(context));
        // No biometric check came before this login, so biometric login stays off.
        assertFalse(AppPreferences.getBiometricLoginEnabled(context));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginSuccessAfterABiometricAuthStoresTheEncryptedId() throws Exception {
        LoginActivity login = startLogin();
        navigate(login, login.biometryStartWithIdUrl + "user01");
        deviceAuthenticates();
        // The success link arrives while the earlier biometric success is still recorded.
        navigate(login, "carportallogin://success?memberID=user01");
        assertTrue(AppPreferences.getBiometricLoginEnabled(context));
        // That record is used up: the flag is cleared, biometric login is switched on and the id
        // is kept encrypted.
        assertFalse(AppPreferences.getBiometricAuthSuccess(context));
        assertEquals("user01", CryptoUtil.decrypt(context, AppPreferences.getBiometryUserId(context)));
        assertTrue(login.isFinishing());
    }
}

/*
 * Robolectric tests of HomeActivity start-up and intent routing against a local ApiServer. Helpers
 * idle the main looper to points measured from a start time, so the overlay and delayed loads are
 * checked just before and exactly at their deadlines. The push flow runs in order: the intro
 * overlay closes, then a guide dialog requests notification permission with code 301, then a
 * granted answer leads to the push_agree dialog, whose answer reaches the server. Other tests
 * cover auto-login cookies, the reload flag, deep links, login routing and notification switches
 * for a logged-out member.
 */
package com.selmedor.autopush;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiserver.ApiServer;
import app.preferences.AppPreferences;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String HOME = "https://m.carsite.example/";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiServer.start("0.0.0");
        // Emptying the stored cookie means each test starts without cookies unless it sets them.
        AppPreferences.setCookie(app, "");
    }

    /** Idles until ms after start (setting an activity up moves the clock). */
    static void idleTo(long start, long ms) {
        // Example: with start 1000, ms 1500 and the clock at 1200, it idles 1300 ms to reach 2500.
        // If the clock is already past the target, max clamps the wait to zero. With start 0 and
        // ms 0 it only runs tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, start + ms - SystemClock.uptimeMillis())));
    }

    static String loaded(BaseActivity screen) {
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    static ActivityController<HomeActivity> home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Taps a push agreement button; gives the dialog it opens. */
    static Fragment answer(Activity screen, int button, String tag) {
        // Idling without moving the clock before and after the click lets the dialog appear and
        // then lets the fragment it opens be added.
        idleTo(0, 0);
        ((DialogFragment) screen.getFragmentManager().findFragmentByTag("push_agree")).getDialog().findViewById(button).performClick();
        idleTo(0, 0);
        return screen.getFragmentManager().findFragmentByTag(tag);
    }

    static void serverHas(String pushId, String marketing) throws Exception {
        var server = ApiServer.start("0.0.0");
        // The device record reaches the server asynchronously, so the test waits for it before
        // reading its marketing value.
        TestSupport.waitFor(() -> server.device(pushId) != null);
        assertEquals(marketing, server.device(pushId).marketing);
    }

    /** The intro overlay closes ms after start, not before. */
    static void closesAt(Activity home, long start, long ms) {
        View intro = home.findViewById(R.id.introLayout);
        // Checking one millisecond before the deadline and then exactly at it makes an overlay
        // that closes either early or late fail.
        idleTo(start, ms - 1);
        assertEquals(View.VISIBLE, intro.getVisibility());
        idleTo(start, ms);
        assertEquals(View.GONE, intro.getVisibility());
    }

    /** Confirms the guide; the device answers the permission request. */
    void guideConfirmed(HomeActivity home, int answer) {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn).performClick();
        // When the answer is granted, the permission is also granted on the shadow app, so Home's
        // own permission checks see it.
        assertEquals(301, shadowOf(home).getLastRequestedPermission().requestCode);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        }
        home.onRequestPermissionsResult(301, new String[] {POST_NOTIFICATIONS}, new int[] {answer});
    }

    @Test
    public void firstRunAsksPermissionThenAgreementAndSendsIt() throws Exception {
        AppPreferences.setPushId(app, "home-first-run");
        long start = SystemClock.uptimeMillis();
        HomeActivity home = home(null).get();
        assertEquals(HOME, loaded(home));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, home.webView.getSettings().getMixedContentMode());
        // The push id set above must be placed in a cookie for the home host.
        assertEquals("dasysMobileInfo=home-first-run", CookieManager.getInstance().getCookie("m.carsite.example"));
        // Without Play services the overlay closes at 1500 ms.
        closesAt(home, start, 1500);
        guideConfirmed(home, PackageManager.PERMISSION_GRANTED);
        assertNotNull(answer(home, R.id.tv_agree, "Y"));
        // Agreeing must store push type 1, and the server must record marketing "W" for this
        // device.
        assertEquals(1, AppPreferences.getPushType(app));
        serverHas("home-first-run", "W");
    }

    @Test
    public void refusedPermissionSkipsTheAgreement() {
        HomeActivity home = home(null).get();
        idleTo(SystemClock.uptimeMillis(), 1500);
        guideConfirmed(home, PackageManager.PERMISSION_DENIED);
        idleTo(0, 0);
        // A denied permission must still mark push setup as done, without ever opening the
        // agreement dialog.
        assertNull(home.getFragmentManager().findFragmentByTag("push_agree"));
        assertTrue(AppPreferences.getPushFirstSet(app));
    }

    @Test
    public void aRotationDuringTheOverlayShowsTheGuideOnlyOnTheNewScreen() {
        ActivityController<HomeActivity> home = home(null);
        // Recreating the screen during the overlay must leave one dialog in total, not one for
        // each screen instance.
        home.recreate();
        idleTo(SystemClock.uptimeMillis(), 1500);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void playServicesStartRegistrationAndTheOverlayWaitsForIt() throws Exception {
        Device.playServices();
        AppPreferences.setPushFirstSet(app, true);
        long start = SystemClock.uptimeMillis();
        // With Play services installed and push setup already done, the overlay stays up for 5000
        // ms and job 1211 is left pending.
        closesAt(home(null).get(), start, 5000);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1211));

        HomeActivity home = home(null).get();
        // On a second Home, the gcmRegistrationComplete broadcast lets the overlay close at 1500
        // ms instead.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("gcmRegistrationComplete"));
        closesAt(home, SystemClock.uptimeMillis(), 1500);
    }

    @Test
    public void autoLoginRestoresSavedCookiesElseWipesThem() {
        // With auto-login, both saved cookies are restored into CookieManager for their own
        // domains and kept in preferences. Without it, the cookie becomes "" and the partner
        // cookies become null.
        AppPreferences.setCookie(app, "dasysMkd=k1; sess=s1");
        AppPreferences.setPartnerCookie(app, "partner=p1");
        AppPreferences.setAutoLogin(app, true);
        home(null);
        assertTrue(CookieManager.getInstance().getCookie("m.carsite.example").contains("sess=s1"));
        assertTrue(CookieManager.getInstance().getCookie(".carsite.example").contains("partner=p1"));
        assertEquals("dasysMkd=k1; sess=s1", AppPreferences.getCookie(app));

        AppPreferences.setAutoLogin(app, false);
        home(null);
        assertEquals("", AppPreferences.getCookie(app));
        assertNull(AppPreferences.getPartnerCookies(app));
    }

    @Test
    public void reloadFlagReloadsOnce() {
        AppPreferences.setReloadFlag(app, "Y");
        // A pause and resume with the flag set to Y must reload the page exactly once.
        assertEquals(1, shadowOf(home(null).pause().resume().get().webView).getReloadInvocations());
    }

    // Intents routed into Home

    static Intent startedForResult(Activity from, Class<?> screen, int requestCode) {
        var started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void deepLinkLoadsEucKrUrlLaterIfAllowed() {
        // The link's url parameter is percent-encoded twice. The expected page holds the query as
        // readable text, so Home has to decode the inner bytes.
        String page = "https://m.shop.example/search?q=자동차", link = "carsiteauto://deepLink?url=https%3A%2F%2F";
        long start = SystemClock.uptimeMillis();
        var home = home(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "m.shop.example%2Fsearch%3Fq%3D%25C0%25DA%25B5%25BF%25C2%25F7")));
        // The deep link is loaded at 1800 ms and not at 1799.
        idleTo(start, 1799);
        assertEquals(HOME, loaded(home.get()));
        idleTo(start, 1800);
        assertEquals(page, loaded(home.get()));
        // A link to other.example leaves the page unchanged, while a later one to m.shop.example
        // loads.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "other.example%2F")));
        idleTo(SystemClock.uptimeMillis(), 1000);
        assertEquals(page, loaded(home.get()));
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "m.shop.example%2Fcar")));
        idleTo(SystemClock.uptimeMillis(), 1000);
        assertEquals("https://m.shop.example/car", loaded(home.get()));
    }

    @Test
    public void loginLinkAndExtrasRoute() {
        // The login link must start LoginActivity for result with code 2000, and loginFor=setting
        // must start it with code 3000.
        startedForResult(home(new Intent(Intent.ACTION_VIEW, Uri.parse("carsiteauto://login"))).get(), LoginActivity.class, 2000);
        startedForResult(home(new Intent().putExtra("loginFor", "setting")).get(), LoginActivity.class, 3000);

        var notifications = app.getSystemService(NotificationManager.class);
        // Notification 2450 is posted first so the test can check that opening Home from gcm
        // removes it while loading the url.
        notifications.notify(2450, new Notification());
        var home = home(new Intent().putExtra("url", "https://m.shop.example/news").putExtra("from", "gcm"));
        assertEquals("https://m.shop.example/news", loaded(home.get()));
        assertNull(shadowOf(notifications).getNotification(2450));
        // An intent with a reload extra sends Home back to the home page.
        home.newIntent(new Intent().putExtra("reload", ""));
        assertEquals(HOME, loaded(home.get()));
    }

    @Test
    public void loggedOutWithMemberSeqTurnsPushesOff() throws Exception {
        var server = ApiServer.start("0.0.0");
        AppPreferences.setPushId(app, "home-no-member");
        // The first Home, run without a member seq, must never register home-no-member with the
        // server.
        home(null);
        AppPreferences.setPushId(app, "home-logged-out");
        AppPreferences.setMemberSeq(app, "77");
        AppPreferences.setPushCommentNoti(app, true);
        AppPreferences.setPushMessageNoti(app, true);
        home(null);
        // With member seq 77 and no login, the server must receive chat "n" and comment "b", and
        // both local notification switches are turned off.
        TestSupport.waitFor(() -> server.device("home-logged-out") != null && "n".equals(server.device("home-logged-out").chat));
        assertEquals("b", server.device("home-logged-out").comment);
        assertNull(server.device("home-no-member"));
        assertFalse(AppPreferences.getPushCommentNoti(app) || AppPreferences.getPushMessageNoti(app));
    }
}

package com.selmedor.autopush;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiserver.ApiServer;
import app.preferences.AppPreferences;

import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import ui.dialog.AgreeDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String HOME = "https://m.carsite.example/";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiServer.start("0.0.0");
        AppPreferences.setCookie(app, "");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until ms after start: setting an activity up already moves the clock (frames). */
    static void idleTo(long start, long ms) {
        idle(start + ms - SystemClock.uptimeMillis());
    }

    static String loaded(BaseActivity screen) {
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    ActivityController<HomeActivity> home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    @Test
    public void firstRunGuidesToPermissionThenAgreementSentToTheServer() throws Exception {
        AppPreferences.setPushId(app, "home-first-run");
        long start = SystemClock.uptimeMillis();
        HomeActivity home = home(null).get();
        View intro = home.findViewById(R.id.introLayout);
        assertEquals(HOME, loaded(home));
        assertEquals("dasysMobileInfo=home-first-run", CookieManager.getInstance().getCookie("m.carsite.example"));
        idleTo(start, 1499);
        assertEquals(View.VISIBLE, intro.getVisibility());
        idleTo(start, 1500);
        assertEquals(View.GONE, intro.getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn).performClick();
        assertEquals(301, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        home.onRequestPermissionsResult(301, new String[] {POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        AgreeDialog agree = (AgreeDialog) home.getFragmentManager().findFragmentByTag("push_agree");
        agree.getDialog().findViewById(R.id.tv_agree).performClick();
        idle(0);
        assertEquals(1, AppPreferences.getPushType(app));
        assertTrue(AppPreferences.getPushFirstSet(app) && AppPreferences.getPushConfirmN(app));
        assertNotNull(home.getFragmentManager().findFragmentByTag("Y"));
        ApiServer server = ApiServer.start("0.0.0");
        TestSupport.waitFor(() -> server.device("home-first-run") != null);
        assertEquals("W", server.device("home-first-run").marketing);
    }

    @Test
    public void refusedPermissionSkipsTheAgreementAndNotAgreeingSendsLowerW() throws Exception {
        HomeActivity home = home(null).get();
        idle(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn).performClick();
        home.onRequestPermissionsResult(301, new String[] {POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        idle(0);
        assertNull(home.getFragmentManager().findFragmentByTag("push_agree"));
        assertTrue(AppPreferences.getPushFirstSet(app));

        AppPreferences.setPushFirstSet(app, false);
        AppPreferences.setPushId(app, "home-not-agree");
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        home = home(null).get();
        idle(1500);
        AgreeDialog agree = (AgreeDialog) home.getFragmentManager().findFragmentByTag("push_agree");
        agree.getDialog().findViewById(R.id.tv_not_agree).performClick();
        idle(0);
        assertEquals(0, AppPreferences.getPushType(app));
        assertNotNull(home.getFragmentManager().findFragmentByTag("N"));
        ApiServer server = ApiServer.start("0.0.0");
        TestSupport.waitFor(() -> server.device("home-not-agree") != null);
        assertEquals("w", server.device("home-not-agree").marketing);
    }

    /** Play services and the Play Store as a device has them, signed with the certificate the library checks. */
    void installPlayServices() throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void withPlayServicesRegistrationStartsAndTheOverlayWaitsForIt() throws Exception {
        installPlayServices();
        AppPreferences.setShowPermissionGuide(app, true);
        AppPreferences.setPushFirstSet(app, true);
        long start = SystemClock.uptimeMillis();
        HomeActivity home = home(null).get();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1211));
        View intro = home.findViewById(R.id.introLayout);
        idleTo(start, 4999);
        assertEquals(View.VISIBLE, intro.getVisibility());
        idleTo(start, 5000);
        assertEquals(View.GONE, intro.getVisibility());

        intro = home(null).get().findViewById(R.id.introLayout);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("gcmRegistrationComplete"));
        start = SystemClock.uptimeMillis();
        idleTo(start, 1499);
        assertEquals(View.VISIBLE, intro.getVisibility());
        idleTo(start, 1500);
        assertEquals(View.GONE, intro.getVisibility());
    }

    @Test
    public void autoLoginRestoresSavedCookiesOtherwiseTheyAreWiped() {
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
        ActivityController<HomeActivity> home = home(null);
        home.pause().resume();
        assertEquals(1, shadowOf(home.get().webView).getReloadInvocations());
        assertEquals("", AppPreferences.getReloadFlag(app));
    }

    // Job 3: intents routed into Home

    @Test
    public void loginDeepLinkOpensLoginForResult() {
        HomeActivity home = home(new Intent(Intent.ACTION_VIEW, Uri.parse("carsiteauto://login"))).get();
        IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2000, login.requestCode);
    }

    @Test
    public void deepLinkLoadsItsEucKrUrlLaterAndOnlyAllowedOnes() {
        String page = "https://m.shop.example/search?q=자동차";
        long start = SystemClock.uptimeMillis();
        ActivityController<HomeActivity> home = home(new Intent(Intent.ACTION_VIEW,
                Uri.parse("carsiteauto://deepLink?url=https%3A%2F%2Fm.shop.example%2Fsearch%3Fq%3D%25C0%25DA%25B5%25BF%25C2%25F7")));
        idleTo(start, 1799);
        assertEquals(HOME, loaded(home.get()));
        idleTo(start, 1800);
        assertEquals(page, loaded(home.get()));
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("carsiteauto://deepLink?url=https%3A%2F%2Fother.example%2F")));
        idle(1000);
        assertEquals(page, loaded(home.get()));
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("carsiteauto://deepLink?url=https%3A%2F%2Fm.shop.example%2Fcar")));
        idle(1000);
        assertEquals("https://m.shop.example/car", loaded(home.get()));
    }

    @Test
    public void extrasRouteToSettingLoginPushUrlAndReload() {
        HomeActivity home = home(new Intent().putExtra("loginFor", "setting")).get();
        IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3000, login.requestCode);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(2450, new Notification());
        ActivityController<HomeActivity> pushed = home(new Intent()
                .putExtra("url", "https://m.shop.example/news").putExtra("from", "gcm"));
        assertEquals("https://m.shop.example/news", loaded(pushed.get()));
        assertNull(shadowOf(notifications).getNotification(2450));

        pushed.newIntent(new Intent().putExtra("url", "https://other.example/"));
        assertEquals("https://m.shop.example/news", loaded(pushed.get()));
        pushed.newIntent(new Intent().putExtra("reload", ""));
        assertEquals(HOME, loaded(pushed.get()));
    }

    @Test
    public void loggedOutWithMemberSeqResetsCommentThenChat() throws Exception {
        ApiServer server = ApiServer.start("0.0.0");
        AppPreferences.setPushId(app, "home-no-member");
        home(null);
        idle(1000);
        assertNull(server.device("home-no-member"));

        AppPreferences.setPushId(app, "home-logged-out");
        AppPreferences.setMemberSeq(app, "77");
        AppPreferences.setPushCommentNoti(app, true);
        AppPreferences.setPushMessageNoti(app, true);
        home(null);
        TestSupport.waitFor(() -> server.device("home-logged-out") != null && "n".equals(server.device("home-logged-out").chat));
        assertEquals("b", server.device("home-logged-out").comment);
        assertEquals("77", server.device("home-logged-out").memberSeq);
        assertFalse(AppPreferences.getPushCommentNoti(app) || AppPreferences.getPushMessageNoti(app));
    }
}

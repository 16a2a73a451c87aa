/*
 * Checks the popup and sub screens, and the push agreement dialog that a token refresh can bring
 * up. Popups are built from an intent carrying a url extra, and both screens hand the home URL
 * back to HomeActivity. refresh puts a chosen screen on top of the task list, starts the ApiServer
 * and calls requestDeviceRefresh. offered then polls the main looper for up to 3 s for the
 * push_agree fragment. loaded, startedForResult, home, answer and serverHas come from
 * HomeActivityTest by static import.
 */
package com.selmedor.autopush;

import static com.selmedor.autopush.HomeActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiserver.ApiServer;
import app.network.NetworkManager;
import app.preferences.AppPreferences;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

/** Popup and Sub screens and the agreement check on a token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PopupSubActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    /** A fresh process: screens of earlier tests stay registered with the app-wide broadcast manager. */
    @Before
    public void setUp() throws Exception {
        // Clearing the singleton field makes the next getInstance build a new manager, so
        // receivers registered by earlier tests' screens receive nothing.
        var instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A null url leaves the extra null, and the popup then loads about:blank.
     */
    static PopupActivity popup(String url) {
        return Robolectric.buildActivity(PopupActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    static void homeUrlGoesHome(BaseActivity screen) {
        String home = "https://app.carportal.example/";
        // A true result means the screen handled the home URL itself. It does not load the URL but
        // starts HomeActivity with it in the url extra.
        assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, home));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(home, started.getStringExtra("url"));
    }

    @Test
    public void popupLoadsItsUrlOrSendsLoginUrlsToLogin() {
        PopupActivity popup = popup("https://m.shop.example/event");
        assertEquals("https://m.shop.example/event", loaded(popup));
        homeUrlGoesHome(popup);
        assertEquals("about:blank", loaded(popup(null)));
        // A login URL starts LoginActivity for request code 2000 with subType intentLogin and is
        // never loaded in the popup.
        popup = popup("https://login.carportal.example/login?sReturnUrl=x");
        assertEquals("intentLogin", startedForResult(popup, LoginActivity.class, 2000).getStringExtra("subType"));
        assertNull(loaded(popup));
        // With the reload flag set to Y, a popup created afterwards calls reload exactly once.
        AppPreferences.setReloadFlag(app, "Y");
        assertEquals(1, shadowOf(popup("https://m.shop.example/").webView).getReloadInvocations());
    }

    @Test
    @Config(shadows = DeviceWebView.class)
    public void newWindowOpensInSubActivityWhichGoesHomeOnHomeUrl() {
        HomeActivity home = home(null).get();
        home.webView.loadUrl("https://m.shop.example/");
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded page opens a new window; home answers by starting SubActivity for result 333,
        // and that intent builds the sub screen.
        assertTrue(DeviceWebView.open(home.webView, "https://m.shop.example/window"));
        var sub = Robolectric.buildActivity(SubActivity.class, startedForResult(home, SubActivity.class, 333)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The sub screen shows the window's URL after the looper has run.
        assertEquals("https://m.shop.example/window", sub.webView.getUrl());
        homeUrlGoesHome(sub);
    }

    // Agreement check on a token refresh

    /** The push token changed while this screen is on top of Android's task list. */
    void refresh(Class<?> top, String oldId, String newId) throws Exception {
        // Only one running task is listed, and its top activity is the given class, so the screens
        // see top as the foreground screen.
        var task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        ApiServer.start("0.0.0");
        AppPreferences.setPushId(app, newId);
        NetworkManager.getInstance().requestDeviceRefresh(app, oldId, newId);
    }

    /** Whether the agree dialog shows within 3 s (the server answers sooner). */
    static boolean offered(Activity screen) throws Exception {
        // The condition also turns true after the deadline, so waitFor never times out here; the
        // return checks only for the fragment.
        long end = System.currentTimeMillis() + 3000;
        TestSupport.waitFor(() -> screen.getFragmentManager().findFragmentByTag("push_agree") != null || System.currentTimeMillis() > end);
        return screen.getFragmentManager().findFragmentByTag("push_agree") != null;
    }

    @Test
    public void tokenRefreshOnPopupOffersTheAgreement() throws Exception {
        PopupActivity popup = popup("https://m.shop.example/");
        refresh(PopupActivity.class, "popup-old", "popup-new");
        assertTrue(offered(popup));
        // Declining stores push type 0, and the server then records popup-new with marketing w.
        assertNotNull(answer(popup, R.id.tv_not_agree, "N"));
        assertEquals(0, AppPreferences.getPushType(app));
        serverHas("popup-new", "w");
    }

    @Test
    public void loginOffersItOnlyOnTopAndUntilAnswered() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("type", "login")).setup().get();
        refresh(HomeActivity.class, "login-old", "login-new");
        // With HomeActivity on top, the login screen does not offer the dialog even though it is
        // open.
        assertFalse(offered(login));
        refresh(LoginActivity.class, "login-new", "login-device");
        assertTrue(offered(login));
        assertNotNull(answer(login, R.id.tv_agree, "Y"));
        serverHas("login-device", "W");
        // After the agreement is answered, a later refresh does not offer it again, even with the
        // confirm-N flag cleared.
        AppPreferences.setPushConfirmN(app, false);
        refresh(LoginActivity.class, "login-device", "login-device-2");
        assertFalse(offered(login));
    }
}

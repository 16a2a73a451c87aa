/*
 * Checks how the home WebView client routes links and windows. newwindow=1 leaves the app as a
 * view intent, and newwindow=2 opens inside it with the URL in the url extra. A login URL is
 * started for result 2000. configAct values change settings or finish the screen. intent: and
 * custom scheme links open an installed app, or after a confirm dialog open its store page. The
 * chrome client's create and close window callbacks start the sub screen and destroy the window's
 * WebView.
 */
package com.selmedor.autopush;

import static com.selmedor.autopush.WebLoginLogoutTest.navigate;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.webkit.*;

import app.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowsAndLinksTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void newWindowLoginAndConfigLinks() {
        // A package handling https is registered before the external-open case.
        Device.install("com.android.browser", "https");
        assertTrue(navigate(home, "https://m.shop.example/a?newwindow=1"));
        assertEquals("https://m.shop.example/a?newwindow=1", next().getDataString());
        navigate(home, "https://m.shop.example/a?newwindow=2");
        assertEquals("https://m.shop.example/a?newwindow=2", next().getStringExtra("url"));
        navigate(home, "https://auth.carsite.example/login?r=1");
        assertEquals(2000, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // configAct=save is not consumed (the override returns false), yet autoLogin=O still
        // stores auto login as on.
        assertFalse(navigate(home, "https://m.shop.example/set?configAct=save&autoLogin=O"));
        assertTrue(AppPreferences.getAutoLogin(home));
        navigate(home, "https://m.shop.example/set?configAct=back");
        assertTrue(home.isFinishing());
    }

    @Test
    public void appLinksOpenTheAppOrOfferItsInstall() {
        String link = "intent://talk?x=1#Intent;scheme=kakaotalk;package=com.kakao.talk;end";
        navigate(home, link);
        // Without the target app installed, a dialog offers the install; confirming opens the
        // store page for the link's package with hl=ko.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.kakao.talk&hl=ko", next().getDataString());
        Device.install("com.kakao.talk", "kakaotalk");
        navigate(home, link);
        // Once the package is installed, the link becomes the scheme's own URL with the path and
        // query kept and the #Intent part dropped.
        assertEquals("kakaotalk://talk?x=1", next().getDataString());
        // A link naming only a package gets the same install offer when that package is missing.
        navigate(home, "intent:#Intent;package=com.example.none;end");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.none&hl=ko", next().getDataString());

        Device.install("com.android.browser", "https");
        // A storylink link opens a fixed store page, without the hl parameter, when a browser is
        // installed.
        navigate(home, "storylink://post");
        assertEquals("https://play.google.com/store/apps/details?id=com.kakao.story", next().getDataString());
    }

    @Test
    public void windowOpenStartsTheSubScreenAndWindowCloseDestroysIt() {
        shadowOf(home.webView).getWebViewClient().onPageStarted(home.webView, "https://m.shop.example/", null);
        WebView window = new WebView(home);
        // The Message's obj is a WebViewTransport for the new WebView, the form onCreateWindow
        // receives.
        Message message = Message.obtain(null, 0, window.new WebViewTransport());
        WebChromeClient chrome = shadowOf(home.webView).getWebChromeClient();
        assertTrue(chrome.onCreateWindow(home.webView, false, true, message));
        assertTrue(shadowOf(home).getNextStartedActivityForResult().intent.getBooleanExtra("new_window", false));
        // The same Message instance is kept on the application object after the sub screen is
        // started with new_window set.
        assertSame(message, ((AutoApp) home.getApplication()).getNewWindowMessage());
        chrome.onCloseWindow(window);
        // Closing the window destroys the WebView created for it.
        assertTrue(shadowOf(window).wasDestroyCalled());
    }
}

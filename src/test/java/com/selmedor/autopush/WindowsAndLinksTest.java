package com.selmedor.autopush;

import static com.selmedor.autopush.WebLoginLogoutTest.navigate;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import app.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowsAndLinksTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    /** The device has an app in package pkg that opens links of the scheme. */
    private void install(String pkg, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(home.getPackageManager()).installPackage(info);
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void newWindowAndLoginLinksOpenTheirScreens() throws Exception {
        install("com.android.browser", "https");
        assertTrue(navigate(home, "https://m.shop.example/news?newwindow=1"));
        assertEquals("https://m.shop.example/news?newwindow=1", next().getDataString());
        navigate(home, "https://m.shop.example/news?newwindow=2");
        Intent popup = next();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://m.shop.example/news?newwindow=2", popup.getStringExtra("url"));

        navigate(home, "https://auth.carsite.example/login?r=1");
        assertEquals(2000, shadowOf(home).getNextStartedActivityForResult().requestCode);

        assertFalse(navigate(home, "https://m.shop.example/set?configAct=save&autoLogin=O"));
        assertTrue(AppPreferences.getAutoLogin(home));
        navigate(home, "https://m.shop.example/set?configAct=back");
        assertTrue(home.isFinishing());
    }

    @Test
    public void appLinksOpenTheAppOrOfferItsInstall() throws Exception {
        String link = "intent://talk?x=1#Intent;scheme=kakaotalk;package=com.kakao.talk;end";
        navigate(home, link);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.kakao.talk&hl=ko", next().getDataString());

        install("com.kakao.talk", "kakaotalk");
        navigate(home, link);
        assertEquals("kakaotalk://talk?x=1", next().getDataString());

        install("com.kakao.talk", "kakaolink");
        navigate(home, "kakaolink://send?m=1");
        assertEquals("kakaolink://send?m=1", next().getDataString());
        install("com.android.browser", "https");
        navigate(home, "storylink://post");
        assertEquals("https://play.google.com/store/apps/details?id=com.kakao.story", next().getDataString());
    }

    @Test
    public void windowOpenStartsTheSubScreenAndWindowCloseDestroysIt() {
        shadowOf(home.webView).getWebViewClient().onPageStarted(home.webView, "https://m.shop.example/", null);
        WebView window = new WebView(home);
        Message message = Message.obtain(null, 0, window.new WebViewTransport());
        assertTrue(shadowOf(home.webView).getWebChromeClient().onCreateWindow(home.webView, false, true, message));
        Intent sub = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SubActivity.class.getName(), sub.getComponent().getClassName());
        assertTrue(sub.getBooleanExtra("new_window", false));
        assertSame(message, ((AutoApp) home.getApplication()).getNewWindowMessage());

        shadowOf(home.webView).getWebChromeClient().onCloseWindow(window);
        assertTrue(shadowOf(window).wasDestroyCalled());
    }
}

package com.selmedor.autopush;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.*;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    private final ShadowWebView web = shadowOf(home.webView);

    private View view(int id) {
        return home.findViewById(id);
    }

    private void pageStarts(String url) {
        web.getWebViewClient().onPageStarted(home.webView, url, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int nextIcon() {
        return shadowOf(((ImageView) view(R.id.IB_navi_next)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void barButtonsDriveThePage() {
        web.pushEntryToHistory("https://mauto.carsite.example/a");
        web.pushEntryToHistory("https://mauto.carsite.example/b");
        pageStarts("https://mauto.carsite.example/b");
        assertEquals(R.drawable.new_tab_forward_disable_20220415, nextIcon());
        view(R.id.IB_navi_back).performClick();
        pageStarts("https://mauto.carsite.example/a");
        assertEquals(R.drawable.new_tab_forward_20220415, nextIcon());
        view(R.id.IB_navi_next).performClick();
        assertEquals(1, web.getGoForwardInvocations());

        view(R.id.IB_navi_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(VISIBLE, view(R.id.IB_navi_stop).getVisibility());
        view(R.id.IB_navi_stop).performClick();
        web.getWebViewClient().onPageFinished(home.webView, "https://mauto.carsite.example/a");
        assertEquals(GONE, view(R.id.IB_navi_stop).getVisibility());
        view(R.id.IB_navi_more).performClick();
        assertEquals("putMetaInfo()", web.getLastEvaluatedJavascript());
        view(R.id.IB_navi_home).performClick();
        assertEquals("https://mauto.carsite.example/", web.getLastLoadedUrl());

        web.getWebViewClient().onReceivedError(home.webView, -2, "offline", "https://mauto.carsite.example/a");
        assertEquals(GONE, home.webView.getVisibility());
        view(R.id.IB_refresh).performClick();
        assertEquals(GONE, view(R.id.IB_refresh).getVisibility());
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void barHidesOnTheHomePageAndForTheKeyboard() {
        View bar = view(R.id.RL_navi_layout);
        pageStarts("https://mauto.carsite.example/");
        assertTrue(bar.getTranslationY() > 0);
        pageStarts("https://mauto.carsite.example/car");
        assertEquals(0, bar.getTranslationY(), 0);
        home.onKeyboardShown();
        assertEquals(GONE, bar.getVisibility());
        home.onKeyboardHidden();
        assertEquals(VISIBLE, bar.getVisibility());

        home.webView.loadUrl("https://mauto.carsite.example/");
        home.onBackPressed();
        assertEquals(home.getString(R.string.comfirm_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void pageChromeShowsVideoAndDialogs() {
        WebChromeClient chrome = web.getWebChromeClient();
        View video = new View(home);
        chrome.onShowCustomView(video, () -> { });
        assertTrue(video.isAttachedToWindow());
        home.onBackPressed();
        assertFalse(video.isAttachedToWindow());
        assertFalse(home.isFinishing());

        boolean[] answer = new boolean[2];
        chrome.onJsConfirm(home.webView, "", "Delete?", new JsResult(r -> answer[0] = r.getResult()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        chrome.onJsAlert(home.webView, "", "Saved", new JsResult(r -> answer[1] = r.getResult()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer[0]);
        assertTrue(answer[1]);
    }

    @Test
    public void locationIsSharedAsTheDeviceAnswers() {
        String[] answer = new String[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + allow;
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.shop.example", callback);
        assertEquals(400, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(400, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[] {-1});
        assertEquals("https://m.shop.examplefalse", answer[0]);
        home.onRequestPermissionsResult(400, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[] {0});
        assertEquals("https://m.shop.exampletrue", answer[0]);
    }
}

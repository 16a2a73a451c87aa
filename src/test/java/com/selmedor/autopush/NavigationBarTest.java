/*
 * Checks HomeActivity's bottom navigation bar and its WebChromeClient. The tests call the WebView
 * client callbacks directly and click views. The activity and its shadow web are field
 * initializers, and JUnit makes a new instance for each test, so history or page events from one
 * test do not carry into another. Page start events set the forward icon and whether the bar is
 * shown, and keyboard callbacks hide and restore the bar. A back press closes a full-screen video
 * first and needs two presses on the home page to exit.
 */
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
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    private final ShadowWebView web = shadowOf(home.webView);
    private static final String SITE = "https://mauto.carsite.example/";

    /**
     * Returns the view after the click, so its visibility can be checked in one expression.
     */
    private View tap(int id) {
        home.findViewById(id).performClick();
        return home.findViewById(id);
    }

    private void pageStarts(String url) {
        // The callback is called directly; idling then runs the UI updates it posts.
        web.getWebViewClient().onPageStarted(home.webView, url, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void barButtonsDriveThePage() {
        web.pushEntryToHistory(SITE + "a");
        web.pushEntryToHistory(SITE + "b");
        pageStarts(SITE + "b");
        ImageView next = home.findViewById(R.id.IB_navi_next);
        // With b the newest history entry there is nothing ahead, so the forward icon is the
        // disabled one.
        assertEquals(R.drawable.new_tab_forward_disable_20220415, shadowOf(next.getDrawable()).getCreatedFromResId());
        tap(R.id.IB_navi_back);
        pageStarts(SITE + "a");
        // After going back to a there is an entry ahead, and the icon switches to the enabled one.
        assertEquals(R.drawable.new_tab_forward_20220415, shadowOf(next.getDrawable()).getCreatedFromResId());
        tap(R.id.IB_navi_next);
        assertEquals(1, web.getGoForwardInvocations());
        tap(R.id.IB_navi_refresh);
        // Stop stays visible after its own tap; only onPageFinished hides it.
        assertEquals(VISIBLE, tap(R.id.IB_navi_stop).getVisibility());
        web.getWebViewClient().onPageFinished(home.webView, SITE + "a");
        assertEquals(GONE, home.findViewById(R.id.IB_navi_stop).getVisibility());
        tap(R.id.IB_navi_more);
        // More asks the page for its meta information by evaluating putMetaInfo().
        assertEquals("putMetaInfo()", web.getLastEvaluatedJavascript());
        tap(R.id.IB_navi_home);
        assertEquals(SITE, web.getLastLoadedUrl());

        // A load error shows the separate refresh button. Tapping it hides the button and reloads,
        // making two reloads with the bar's refresh.
        web.getWebViewClient().onReceivedError(home.webView, -2, "offline", SITE + "a");
        assertEquals(VISIBLE, home.findViewById(R.id.IB_refresh).getVisibility());
        assertEquals(GONE, tap(R.id.IB_refresh).getVisibility());
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void barHidesOnTheHomePageAndForTheKeyboard() {
        View bar = home.findViewById(R.id.RL_navi_layout);
        pageStarts(SITE);
        // On the home address the bar is moved down out of view; on any other page it returns to
        // 0.
        assertTrue(bar.getTranslationY() > 0);
        pageStarts(SITE + "car");
        assertEquals(0, bar.getTranslationY(), 0);
        home.onKeyboardShown();
        assertEquals(GONE, bar.getVisibility());
        home.onKeyboardHidden();
        assertEquals(VISIBLE, bar.getVisibility());

        home.webView.loadUrl(SITE);
        home.onBackPressed();
        // On the home page the first back press only shows the exit confirmation toast; the second
        // one finishes.
        assertEquals(home.getString(R.string.comfirm_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void pageChromeShowsVideoDialogsAndAsksForLocation() {
        WebChromeClient chrome = web.getWebChromeClient();
        View video = new View(home);
        boolean[] hidden = {false};
        // A full-screen video view is attached. Back then removes it and calls the hide callback
        // instead of leaving the activity.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isAttachedToWindow());
        home.onBackPressed();
        assertFalse(video.isAttachedToWindow() || home.isFinishing());
        assertTrue(hidden[0]);

        String[] answer = new String[3];
        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(home.webView, "", "Delete?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        chrome.onJsAlert(home.webView, "", "Saved", new JsResult(r -> answer[1] = "" + r.getResult()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels the confirm's JsResult, and the positive button confirms the
        // alert, so its callback records true.
        assertTrue(shadowOf(confirm).wasCancelled() && answer[1].equals("true"));

        chrome.onGeolocationPermissionsShowPrompt("geo", (origin, allow, retain) -> answer[2] = origin + allow);
        // The geolocation prompt turns into a permission request with code 400. The grant result
        // (-1 denied, 0 granted) reaches the callback as allow.
        assertEquals(400, shadowOf(home).getLastRequestedPermission().requestCode);
        String[] location = {"android.permission.ACCESS_FINE_LOCATION"};
        home.onRequestPermissionsResult(400, location, new int[] {-1});
        assertEquals("geofalse", answer[2]);
        home.onRequestPermissionsResult(400, location, new int[] {0});
        assertEquals("geotrue", answer[2]);
    }
}

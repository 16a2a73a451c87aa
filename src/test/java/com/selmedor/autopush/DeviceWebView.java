package com.selmedor.autopush;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The device's WebView engine: the parts the jobs use that Robolectric leaves out. */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    /**
     * Loading an address: a script runs in the page shown; a page gets a history entry, and its
     * start, progress and finish are reported to the app.
     */
    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length()), null);
            return;
        }
        pushEntryToHistory(url);
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    /** Back and forward show that history entry again. */
    @Implementation
    protected void goBack() {
        super.goBack();
        shows(getUrl());
    }

    @Implementation
    protected void goForward() {
        super.goForward();
        shows(getUrl());
    }

    private void shows(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            getWebViewClient().onPageStarted(view, url, null);
            getWebViewClient().onPageFinished(view, url);
        });
    }

    /** The page navigates to url: the app may take it, else the page loads. */
    public static void navigate(WebView view, String url) {
        if (!Shadow.<ShadowWebView>extract(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /** The page calls window.open(url): the app is asked for a new window, whose page then goes to url. */
    public static boolean open(WebView view, String url) {
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper(), m -> {
            navigate(transport.getWebView(), url);
            return true;
        }).obtainMessage(0, transport);
        return Shadow.<ShadowWebView>extract(view).getWebChromeClient().onCreateWindow(view, false, true, message);
    }

    /** The engine lays the page out at the size the view's parent offers. */
    @Implementation
    protected void onMeasure(int width, int height) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(width)),
                ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
    }

    /** The shown page, recorded at the size it was laid out at. */
    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        picture.beginRecording(view.getMeasuredWidth(), view.getMeasuredHeight()).drawColor(Color.BLUE);
        picture.endRecording();
        return picture;
    }

    /** Its reading of a file chooser's result: the picked address, none when cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}

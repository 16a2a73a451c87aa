/*
 * Checks the capture path from start to end. A capture command sent through the home WebView
 * client starts the popup screen with the page URL. The popup loads that URL, and after a second
 * of main-looper time it evaluates a save script. It then writes one JPEG of its WebView's parent
 * area to the download directory and has the file scanned. The DeviceWebView shadow is installed
 * for this class, so the loaded URL and the evaluated script can be read back.
 */
package com.selmedor.autopush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class PageCaptureTest {
    @Test
    public void capturePageCommandSavesThePageAsJpeg() throws Exception {
        Device.mediaStore();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String page = "https://m.shop.example/estimate?id=3";
        // The page URL is percent-encoded into the url parameter so that its own query string
        // (?id=3) stays inside that one value.
        shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView,
                "auto://routeCapturePage?url=" + URLEncoder.encode(page, "utf8"));

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        assertEquals(page, shadowOf(popup.webView).getLastLoadedUrl());
        View area = (View) popup.webView.getParent();
        // Advancing the main looper by 1000 ms runs the popup's scheduled work; the script, the
        // file and the scan below depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals("imageSaveMassage()", shadowOf(popup.webView).getLastEvaluatedJavascript());
        File[] saved = new File(BaseActivity.downloadDir).listFiles();
        assertEquals(1, saved.length);
        BufferedImage jpeg = ImageIO.read(saved[0]);
        // The JPEG must match the parent view's laid-out width and height, so the capture has the
        // size of the area holding the WebView.
        assertEquals(area.getWidth(), jpeg.getWidth());
        assertEquals(area.getHeight(), jpeg.getHeight());
        // The wait covers the scan of this exact file path and fails after 15 s.
        TestSupport.waitFor(() -> Device.MediaStoreProvider.scanned.contains("scan_file " + saved[0]));
    }
}

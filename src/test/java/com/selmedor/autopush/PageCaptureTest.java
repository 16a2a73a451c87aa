package com.selmedor.autopush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class PageCaptureTest {
    /** The device's media store: records the files it is asked to scan. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(method + " " + arg);
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void capturePageCommandSavesThePageAsJpeg() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String page = "https://m.shop.example/estimate?id=3";
        shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView,
                "auto://routeCapturePage?url=" + URLEncoder.encode(page, "utf8"));

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        assertEquals(page, shadowOf(popup.webView).getLastLoadedUrl());
        View area = (View) popup.webView.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals("imageSaveMassage()", shadowOf(popup.webView).getLastEvaluatedJavascript());
        File[] saved = new File(BaseActivity.downloadDir).listFiles();
        assertEquals(1, saved.length);
        BufferedImage jpeg = ImageIO.read(saved[0]);
        assertEquals(area.getWidth(), jpeg.getWidth());
        assertEquals(area.getHeight(), jpeg.getHeight());
        TestSupport.waitFor(() -> MediaStoreProvider.scanned.contains("scan_file " + saved[0]));
    }
}

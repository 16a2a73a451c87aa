/*
 * Drives the home screen's picture flow under Robolectric. A page link opens a camera-or-album
 * dialog, Device.pick gives the started intent a result, and the app uploads the bytes to an
 * ApiServer started for each test. The page then gets the new address through changeImg(...). The
 * helpers share the server and activity set up in start and run in a fixed order inside a test:
 * choose first, answer only after a permission request, and uploaded last. Other tests cover
 * failed uploads, a denied camera and the page's own file input.
 */
package com.selmedor.autopush;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.ChooserResult.class})
public class ImageUploadTest {
    // Known content for the picked picture, compared byte for byte with what the server stored.
    private static final byte[] PHOTO = "photo bytes".getBytes();
    // Exact toast text on a failed upload; both waits in failedUploadToasts compare against this
    // string.
    private static final String FAILED = "이미지 업로드를 실패하였습니다. 다시 시도해 주세요.";
    private ApiServer server;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        // A fresh server for each test; failedUploadToasts stops it midway so the second upload
        // finds no server.
        server = ApiServer.start("0.0.0");
        Device.freeStorage();
        // each test is a new process: FileProvider's cache of its roots starts empty
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Built last, so the activity starts with the server running and FileProvider's cache
        // emptied by the steps above.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The page asks for a picture, the user taps 0 (camera) or 1 (album): what the app starts. */
    private IntentForResult choose(int item) {
        // The openCamera link goes straight to the WebViewClient, as a followed page link would.
        // Idling the main looper lets the dialog appear before its item is clicked.
        shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView, "auto://openCamera?type=car");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Whatever the click started: the camera permission request (code 200 in
        // deniedCameraPointsToTheSettings) or the album picker.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** The bytes the stand-in stored under the address the page was given. */
    private byte[] uploaded() throws Exception {
        // The upload finishes off the main thread, so this polls until the page has been handed a
        // changeImg call.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(home.webView).getLastEvaluatedJavascript()).startsWith("changeImg('"));
        // Example: for changeImg('…/img/abc.jpg') the address is the quoted part, and the text
        // after its last slash, abc.jpg, names the file in the server's upload directory.
        String src = shadowOf(home.webView).getLastEvaluatedJavascript().replaceAll("changeImg\\('(.*)'\\)", "$1");
        return Files.readAllBytes(new File(server.uploadDir(), src.substring(src.lastIndexOf('/') + 1)).toPath());
    }

    /** The platform's permission dialog gives the user's answer for the camera. */
    private void answer(IntentForResult request, int result) {
        // Delivered to the permission request's own intent, with the extras the platform's
        // permission screen returns: one permission name and one matching result.
        shadowOf(home).receiveResult(request.intent, RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void cameraPhotoReachesTheServerAndThePage() throws Exception {
        IntentForResult asked = choose(0);
        // Granted on the application shadow before the answer arrives, so the permission also
        // reads as held from then on.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(asked, PackageManager.PERMISSION_GRANTED);
        // The camera intent is started only after the grant comes back.
        IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1002, camera.requestCode);
        Device.pick(home, camera, PHOTO);
        assertArrayEquals(PHOTO, uploaded());
    }

    @Test
    public void albumPictureIsCopiedAndUploaded() throws Exception {
        IntentForResult album = choose(1);
        assertEquals(1003, album.requestCode);
        // The album intent limits the picker to images.
        assertEquals("image/*", album.intent.getType());
        Device.pick(home, album, PHOTO);
        assertArrayEquals(PHOTO, uploaded());
    }

    @Test
    public void deniedCameraPointsToTheSettings() {
        IntentForResult asked = choose(0);
        assertEquals(200, asked.requestCode);
        answer(asked, PackageManager.PERMISSION_DENIED);
        // A denial starts nothing; the user gets the dialog pointing to the settings instead.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(home.getString(R.string.message_camera_external_read_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void failedUploadToasts() throws Exception {
        // an empty picture: the stand-in answers rslt false
        Device.pick(home, choose(1), new byte[0]);
        TestSupport.waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        ApiServer.stop();
        Device.pick(home, choose(1), PHOTO);
        TestSupport.waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure reaches the page: no script was evaluated at all.
        assertNull(shadowOf(home.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fileInputGetsThePickedPictureOrNothing() {
        List<Uri[]> given = new ArrayList<>();
        WebChromeClient chrome = shadowOf(home.webView).getWebChromeClient();
        // Each answer of the chooser callback is appended to given, so index 0 and index 1 are the
        // two rounds below.
        chrome.onShowFileChooser(home.webView, given::add, null);
        IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1001, chooser.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(home).receiveResult(chooser.intent, RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, given.get(0));

        chrome.onShowFileChooser(home.webView, given::add, null);
        // A cancelled chooser still answers the callback, with null, which the last assert checks.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(given.get(1));
    }
}

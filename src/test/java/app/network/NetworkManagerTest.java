/*
 * Runs NetworkManager's requests against ApiServer, which is started and emptied before each test,
 * and checks what the server then records or what reaches the listener. Requests finish on other
 * threads, so each step waits with TestSupport.waitFor for the record or the Outcome to change
 * before it asserts. The last test sets a server error, which reaches onFailure, apart from a
 * stopped server, which reaches onTimeout.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmedor.autopush.TestSupport;

import apiserver.ApiServer;
import app.response.AppUpdateResponse;
import app.response.Response;
import app.response.UploadResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NetworkManager network = NetworkManager.getInstance();
    private ApiServer server;

    /** Records what reaches a listener: "success", "failure" or "timeout", and the response. */
    static class Outcome implements NetworkManager.ResponseListener {
        /**
         * kind is null until a callback runs, which is the condition the waits below poll;
         * onTimeout leaves response null.
         */
        String kind;
        Response response;

        public void onSuccess(int requestCode, Response result) { kind = "success"; response = result; }
        public void onFailure(int requestCode, Response result) { kind = "failure"; response = result; }
        public void onTimeout(int requestCode) { kind = "timeout"; }
    }

    @Before
    public void startServer() throws Exception {
        // The app meets minimum version 0.0.0, so the update check answers code 1; clear drops
        // devices left by an earlier test.
        server = ApiServer.start("0.0.0");
        server.clear();
    }

    @Test
    public void deviceRequestsChangeTheServersRecord() throws Exception {
        // A new device gets the marketing value passed, today's agreeDate, comment b and times
        // 23:00 to 08:00.
        network.requestPushDeviceSet(context, "dev1", "W");
        TestSupport.waitFor(() -> server.device("dev1") != null);
        ApiServer.Device device = server.device("dev1");
        assertEquals("W", device.marketing);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), device.agreeDate);
        assertEquals("b", device.comment);
        assertEquals("23:00", device.timeStart);
        assertEquals("08:00", device.timeEnd);

        // A null end time leaves timeEnd at 08:00 while timeStart becomes 22:00, and 77 does not
        // set memberSeq; the wait watches etiquette because it changes with this call.
        network.requestPushConfigSave(context, "77", "dev1", "M", "22:00", null);
        TestSupport.waitFor(() -> "M".equals(device.etiquette));
        assertEquals("22:00", device.timeStart);
        assertEquals("08:00", device.timeEnd);
        assertNull(device.memberSeq);

        // BN links member 88 and lowercase bn removes the link, the two calls differing only in
        // case.
        network.requestPushDeviceMember(context, "88", "dev1", "BN");
        TestSupport.waitFor(() -> "88".equals(device.memberSeq));
        network.requestPushDeviceMember(context, "88", "dev1", "bn");
        TestSupport.waitFor(() -> device.memberSeq == null);
    }

    @Test
    public void refreshMovesTheRecordAndBroadcastsCheckAgree() throws Exception {
        List<Boolean> isNew = Collections.synchronizedList(new ArrayList<>());
        // The receiver is registered before any refresh, so it hears every checkagree broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                isNew.add(intent.getBooleanExtra("isNew", false));
            }
        }, new IntentFilter("com.selmedor.autopush.checkagree"));
        network.requestPushDeviceSet(context, "old", "w");
        TestSupport.waitFor(() -> server.device("old") != null);

        // A known old id moves its record, marketing included, to the new id and broadcasts isNew
        // true. An unknown one still broadcasts, with false, which getBooleanExtra would also give
        // if the extra were absent.
        network.requestDeviceRefresh(context, "old", "new");
        TestSupport.waitFor(() -> isNew.size() == 1);
        assertTrue(isNew.get(0));
        assertNull(server.device("old"));
        assertEquals("w", server.device("new").marketing);

        network.requestDeviceRefresh(context, "unknown", "other");
        TestSupport.waitFor(() -> isNew.size() == 2);
        assertEquals(false, isNew.get(1));
    }

    @Test
    public void updateCheckAnswerReachesAppUpdateResponse() throws Exception {
        network.requestPushDeviceSet(context, "dev2", "W");
        TestSupport.waitFor(() -> server.device("dev2") != null);
        Outcome outcome = new Outcome();
        // The device set up above answers resultPush and pushAgreeFlag Y and its stored agreeDate,
        // with code 1.
        network.requestAppUpdateCheck(context, "dev2", outcome);
        TestSupport.waitFor(() -> outcome.kind != null);
        AppUpdateResponse answer = (AppUpdateResponse) outcome.response;
        assertEquals("success", outcome.kind);
        assertEquals(1, answer.getCode());
        assertEquals("Y", answer.getResultPush());
        assertEquals("Y", answer.getPushAgreeFlag());
        assertEquals(server.device("dev2").agreeDate, answer.getAgreeDate());

        // Restarting at 99.0.0 makes the same check answer code 2, and an unknown device gets flag
        // N and date 0000-00-00.
        ApiServer.start("99.0.0");
        Outcome unknown = new Outcome();
        network.requestAppUpdateCheck(context, "nobody", unknown);
        TestSupport.waitFor(() -> unknown.kind != null);
        AppUpdateResponse required = (AppUpdateResponse) unknown.response;
        assertEquals(2, required.getCode());
        assertEquals("N", required.getPushAgreeFlag());
        assertEquals("0000-00-00", required.getAgreeDate());
    }

    @Test
    public void uploadStoresTheFileAndAnswersItsAddress() throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
        Outcome outcome = new Outcome();
        // The answer's address ends in the stored file's name, so the test finds the file in
        // uploadDir and checks that its four bytes arrived.
        network.uploadImages(outcome, null, Collections.singletonList(image));
        TestSupport.waitFor(() -> outcome.kind != null);
        assertEquals("success", outcome.kind);
        String src = ((UploadResponse) outcome.response).getImageUrl();
        File stored = new File(server.uploadDir(), src.substring(src.lastIndexOf('/') + 1));
        assertTrue(src.startsWith("https://auto.pricecompare.example/upload/"));
        assertEquals(4, stored.length());

        Outcome noFile = new Outcome();
        // An empty list still gets an answer, through onFailure.
        network.uploadImages(noFile, null, new ArrayList<File>());
        TestSupport.waitFor(() -> noFile.kind != null);
        assertEquals("failure", noFile.kind);
    }

    @Test
    public void serverErrorFailsAndNoServerTimesOut() throws Exception {
        Outcome broken = new Outcome();
        // A RequestThread built directly, with NetworkManager's responseParser and request code 7,
        // asks for a path the server does not serve, and the error reaches onFailure.
        new RequestThread(7, "https://auto.pricecompare.example/api/missing.php", null, broken, network.responseParser).start();
        TestSupport.waitFor(() -> broken.kind != null);
        assertEquals("failure", broken.kind);

        // With the server stopped the request reaches onTimeout; startServer brings the server
        // back before the next test.
        ApiServer.stop();
        Outcome down = new Outcome();
        network.requestAppUpdateCheck(context, "dev1", down);
        TestSupport.waitFor(() -> down.kind != null);
        assertEquals("timeout", down.kind);
    }
}

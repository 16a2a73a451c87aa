/*
 * Checks that push registration reports the Firebase token to the ApiServer test server over HTTPS
 * and records the result on the device. The tests cover both the JobIntentService path and the
 * plain service. Each run ends with a local "gcmRegistrationComplete" broadcast carrying the
 * token, and the receiver set up in start() collects these into completions. The tests then read
 * the server's device record, AppPreferences and the WebView cookie. ApiServer.start hands back
 * one server that lives for the whole process, so start() also clears its records before every
 * test.
 */
package com.selmedor.autopush.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selmedor.autopush.Device;
import com.selmedor.autopush.TestSupport;

import apiserver.ApiServer;
import app.network.NetworkManager;
import app.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The token task is read synchronously, so it must already be complete when the test instance
     * is built.
     */
    private final String token = FirebaseMessaging.getInstance().getToken().getResult();
    private final List<Intent> completions = new ArrayList<>();
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // The minimum version "0.0.0" sits at or below any plainly numbered app version under the
        // server's part-by-part comparison.
        server = ApiServer.start("0.0.0");
        server.clear();
        // a fresh process: JobIntentService keeps the job scheduler of the first context it saw
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // If the private field is renamed, getDeclaredField throws NoSuchFieldException and every
        // test fails in setup. Emptying the map makes the next enqueue build an enqueuer that is
        // bound to this test's context.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completions.add(intent);
            }
        }, new IntentFilter("gcmRegistrationComplete"));
    }

    /** Starts the plain registration service as the platform starts a service, and waits for its broadcast. */
    private void runRegistrationService() throws Exception {
        int before = completions.size();
        Robolectric.buildService(FirebaseRegistrationIntentService.class,
                new Intent(context, FirebaseRegistrationIntentService.class)).create().startCommand(0, 1);
        // This waits only for the completion broadcast. The server's copy of the record may land
        // later, which is why tests wait for server.device separately.
        TestSupport.waitFor(() -> completions.size() > before);
    }

    @Test
    public void registrationJobReportsTheTokenAndStoresIt() throws Exception {
        AppPreferences.setPushFirstSet(context, true);
        AppPreferences.setPushType(context, 1);
        FirebaseRegistrationJobIntentService.enqueue(context, new Intent(context, FirebaseRegistrationJobIntentService.class));
        // enqueue only schedules the work. The test then fetches the pending job with id 1211 from
        // the JobScheduler and runs it itself through Device.runScheduledJob.
        Device.runScheduledJob(context.getSystemService(JobScheduler.class).getPendingJob(1211));

        // The record and the broadcast may arrive in either order, so the wait needs both.
        TestSupport.waitFor(() -> server.device(token) != null && !completions.isEmpty());
        assertEquals(token, completions.get(0).getStringExtra("token"));
        assertEquals("W", server.device(token).marketing);
        assertEquals(token, AppPreferences.getPushId(context));
        // The token is also set in the WebView's cookie store under the "dasysMobileInfo" name.
        assertEquals("dasysMobileInfo=" + token, CookieManager.getInstance().getCookie("m.autoshop.example"));
        assertTrue(AppPreferences.getPushInitSended(context));
    }

    @Test
    public void firstReportSendsMarketingByTheStoredPushType() throws Exception {
        // The two arrays line up by index. An unset push type and type 0 send "w", type 1 sends
        // "W", and type 5 sends no record at all, shown by the null in sent.
        Integer[] types = {null, 1, 0, 5};
        String[] sent = {"w", "W", "w", null};
        for (int i = 0; i < types.length; i++) {
            // The records, the first-set flag and the sent flag are reset on each pass, so every
            // iteration is a fresh first report and any record it finds comes from that iteration.
            server.clear();
            AppPreferences.setPushFirstSet(context, true);
            AppPreferences.setPushInitSended(context, false);
            if (types[i] != null) {
                AppPreferences.setPushType(context, types[i]);
            }
            runRegistrationService();
            assertEquals(token, completions.get(completions.size() - 1).getStringExtra("token"));
            assertTrue(AppPreferences.getPushInitSended(context));
            if (sent[i] != null) {
                TestSupport.waitFor(() -> server.device(token) != null);
                assertEquals(sent[i], server.device(token).marketing);
            }
        }
        // Only the type 5 pass is left on the server at this point. The half-second pause gives a
        // late report time to arrive before the test asserts that none came.
        Thread.sleep(500);
        assertNull(server.device(token));
    }

    @Test
    public void aChangedTokenMovesTheServersRecord() throws Exception {
        // Seeds the server with a "W" record under "old-token" and stores "old-token" as the
        // device's push id. The current token differs, so the next run has to move that record to
        // the new id.
        NetworkManager.getInstance().requestPushDeviceSet(context, "old-token", "W");
        TestSupport.waitFor(() -> server.device("old-token") != null);
        AppPreferences.setPushId(context, "old-token");

        runRegistrationService();
        TestSupport.waitFor(() -> server.device(token) != null);
        assertNull(server.device("old-token"));
        assertEquals("W", server.device(token).marketing);
        assertEquals(token, AppPreferences.getPushId(context));

        // The second run finds the stored id already equal to the token and leaves the record and
        // the preference as they were.
        runRegistrationService();
        assertEquals("W", server.device(token).marketing);
        assertEquals(token, AppPreferences.getPushId(context));
    }
}

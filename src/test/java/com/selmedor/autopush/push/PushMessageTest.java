/*
 * Exercises the push message path end to end inside Robolectric. Each test hands
 * FirebaseIntentService an intent whose "message" extra holds a JSON string, waits until the
 * notification posted under id 2450 is replaced, and then checks that notification together with
 * the broadcasts the context sent. The cases cover a plain text message with a link, image
 * messages served from a local HTTP server, messages with a font colour, and a truncated JSON
 * body.
 */
package com.selmedor.autopush.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.selmedor.autopush.HomeActivity;
import com.selmedor.autopush.R;
import com.selmedor.autopush.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** A message arrives: FCM starts the service with the message's data as extras; waits for a new notification 2450. */
    private Notification push(String message) throws Exception {
        // The shadow hands back the stored Notification object, so comparing references with !=
        // detects any new post, even one whose content is identical to the last. Each push must
        // therefore post again under 2450, or the wait below never sees a change.
        Notification before = shadowOf(notifications).getNotification(2450);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message);
        // create() runs onCreate before startCommand runs onStartCommand with flags 0 and start id
        // 1. The wait below lets any work the service finishes on another thread catch up before
        // the assertions run.
        Robolectric.buildService(FirebaseIntentService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(2450) != before);
        return shadowOf(notifications).getNotification(2450);
    }

    @Test
    public void messageShowsNotificationOpeningItsLink() throws Exception {
        Notification shown = push("{\"title\":\"Sale\",\"msg\":\"New cars\",\"linkUrl\":\"/news/1\",\"unreadCount\":\"3\"}");

        // The unread count comes from the JSON as the string "3" and is expected back unchanged,
        // as a string extra, on the first broadcast the context sent.
        assertEquals("3", shadowOf(context).getBroadcastIntents().get(0).getStringExtra("unreadCount"));
        assertEquals(context.getString(R.string.noti_channel_default_id), shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New cars", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The body text is set both as the plain text and as the expanded big text.
        assertEquals("New cars", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The relative linkUrl "/news/1" comes back on the tap intent as an absolute https
        // address.
        assertEquals("https://mauto.selmedor.com/news/1", tap.getStringExtra("url"));
    }

    @Test
    public void imageMessageShowsTheDownloadedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Renders an 8x8 bitmap to PNG in memory so the server has real image bytes to serve; for
        // PNG the quality value of 100 is ignored.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/car.png", exchange -> {
            // The length sent in the headers is the exact PNG size, so the client reads a
            // complete, fixed-length body.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            String image = "\"imageUrl\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/car.png\"";
            Notification shown = push("{\"title\":\"Sale\",\"msg\":\"New cars\"," + image + "}");
            assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
            // When a picture is shown, the visible text is the push_image_guide string and not the
            // message's "msg".
            assertEquals(context.getString(R.string.push_image_guide), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            Notification colored = push("{\"title\":\"Sale\",\"msg\":\"New cars\",\"fontColor\":\"#FF0000\"," + image + "}");
            // Adding fontColor to an image message switches the notification to custom views, and
            // both the collapsed and the expanded view use the big picture layout.
            assertEquals(R.layout.layout_big_picture_notification, colored.contentView.getLayoutId());
            assertEquals(R.layout.layout_big_picture_notification, colored.bigContentView.getLayoutId());

            // No context matches "/none.png", so the JDK server answers 404 and the service falls
            // back to a text-only notification with the original message.
            Notification missing = push("{\"title\":\"Sale\",\"msg\":\"New cars\"," + image.replace("car.png", "none.png") + "}");
            assertNull(missing.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals("New cars", missing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            // Stopping inside finally releases the port even when an assertion above fails.
            images.stop(0);
        }
    }

    @Test
    public void fontColorTextMessageUsesCustomViews() throws Exception {
        Notification shown = push("{\"title\":\"Sale\",\"msg\":\"New cars\",\"fontColor\":\"#FF0000\"}");
        assertEquals(R.layout.layout_big_picture_notification, shown.contentView.getLayoutId());
        assertEquals(R.layout.layout_notification, shown.bigContentView.getLayoutId());
    }

    @Test
    public void malformedMessageStillNotifies() throws Exception {
        // The JSON is cut off after "title". The service still posts a notification, but it sends
        // no broadcast and the tap intent carries no "url" extra.
        Notification shown = push("{\"title\":");
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
        assertFalse(shadowOf(shown.contentIntent).getSavedIntent().hasExtra("url"));
    }
}

/*
 * Receives Firebase push intents, reads a JSON string from the "message" extra and turns it into a
 * notification that opens HomeActivity. handleIntent hands the extras to showSelmedorMessage on
 * the main thread, which parses the fields, broadcasts the unread count, fills the launch intent
 * and then either downloads an image on an IO coroutine (requestBigImage) or posts a text
 * notification straight away. Both notification paths share buildNotification, the same channel
 * and the fixed id 2450, so a newer push replaces the one already shown. A nonzero font color
 * switches from the standard BigPicture/BigText styles to custom RemoteViews layouts.
 */
package com.selmedor.autopush.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.selmedor.autopush.HomeActivity
import com.selmedor.autopush.R
import com.google.firebase.messaging.FirebaseMessagingService

import app.util.LogHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import java.io.IOException
import java.net.URL
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class FirebaseIntentService : FirebaseMessagingService() {

    private val TAG = "FirebaseIntentService"

    // 상단 메시지
    private fun buildNotification(intent: Intent, title: String?, message: String?, channelId: String): NotificationCompat.Builder {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so the "url" and
        // "unreadCount" extras of the latest push overwrite those of earlier ones.
        val notificationIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The channelId must match the channel the callers create on Android O and later. Callers
        // may still override the content text and add a style or custom views before building.
        return NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher)
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorStatusbarDefault))// 정의안해줘면 회색
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
            .setAutoCancel(true)
            .setVibrate(longArrayOf(100, 300, 100, 300, 100))
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(notificationIntent)
    }

    // Returns null when the download fails or the stream cannot be decoded as an image
    private fun downloadBitmap(imageUrl: String): Bitmap? {
        try {
            // use closes the stream after decoding. decodeStream yields null when the bytes are
            // not an image, and that null is returned as is. MalformedURLException is an
            // IOException, so a badly formed URL also ends up in the catch below.
            URL(imageUrl).openStream().use { return BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            LogHelper.logMessage(TAG, ":::::: requestBitmap :::::: Exception :::::: $e")
            return null
        }
    }

    /**
     * push json data에서 내려오는 hex color를 parsing
     * parsing 에러시 color값 0 리턴
     *
     * @param fontColor String of hex_color
     * @return int value of parsing color
     */
    private fun parseFontColor(fontColor: String): Int {
        // Both an empty string and an unparsable one give 0. Callers treat 0 as "no color", so an
        // explicit fully transparent black such as "#00000000", which parses to 0, also selects
        // the standard styles.
        try {
            if (!TextUtils.isEmpty(fontColor)) {
                return Color.parseColor(fontColor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogHelper.logWarning(TAG, "push: font color Error = " + e.message)
        }
        return 0
    }

    private fun requestBigImage(
        context: Context,
        intent: Intent,
        title: String,
        message: String,
        imageUrl: String,
        fontColor: Int
    ) {
        try {
            LogHelper.logMessage(TAG, ":::::: requestBitmap :::::: imageUrl :::::: $imageUrl")

            // The download runs on Dispatchers.IO, and the await resumes on Main, so the
            // notification is posted from the main thread. The surrounding try only covers
            // starting the coroutine, because its body runs after requestBigImage has returned.
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                val bitmap = scope.async(Dispatchers.IO) {
                    downloadBitmap(imageUrl)
                }.await()

                if (bitmap != null) {
                    showBigImageNotification(context, intent, title, message, bitmap, fontColor)
                } else {
                    // If the download fails or the stream does not decode as an image, the push is
                    // still shown as a text notification.
                    showNotification(context, intent, title, message, fontColor)
                }
            }
        } catch (e: Exception) {
            LogHelper.logMessage(TAG, ":::::: requestBitmap :::::: Exception :::::: $e")
            e.printStackTrace()
        }
    }

    // 상단 Notification
    private fun showBigImageNotification(
        context: Context,
        intent: Intent,
        title: String,
        message: String,
        bitmap: Bitmap,
        fontColor: Int
    ) {
        LogHelper.logMessage(TAG, ":::::: showBigImageNotification :::::: bitmap :::::: $bitmap")

        // Creating a channel whose id already exists does not add a second channel, so calling
        // this for every push keeps a single default channel.
        val channelId = getString(R.string.noti_channel_default_id)
        val channelName = getString(R.string.noti_channel_default_name)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifyBuilder = buildNotification(intent, title, message, channelId)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    enableVibration(true)
                    enableLights(true)
                    vibrationPattern = longArrayOf(100, 300, 100, 300, 100)
                }
            )
        }

        // Custom path. The collapsed view is the shared layout with its text2 replaced by the
        // image guide string. The expanded view is a second copy of the same layout that also
        // carries the downloaded bitmap.
        if (fontColor != 0) {
            val time = DateFormat.getTimeFormat(applicationContext).format(Date())
            val views = createBigPictureViews(title, message, time, fontColor)
            views.setTextViewText(android.R.id.text2, getString(R.string.push_image_guide))
            notifyBuilder.setCustomContentView(views)
            // Custom Notification RemoteViews
            val remoteViews = RemoteViews(packageName, R.layout.layout_big_picture_notification).apply {
                setImageViewResource(R.id.notify_image, R.drawable.ic_launcher)
                setTextViewText(android.R.id.title, title)
                setTextViewText(android.R.id.text2, message)
                setTextViewText(R.id.notify_time, time)
                setTextColor(android.R.id.title, fontColor)
                // 상단바내리면 bigImage나옴.
                setImageViewBitmap(R.id.notify_bigpicture, bitmap)
            }

            // 기본 Notification Body
            val bigPictureNotification = notifyBuilder.build()
            // Set on the built Notification so it replaces whatever expanded view the builder
            // produced.
            bigPictureNotification.bigContentView = remoteViews

            notificationManager.notify(2450, bigPictureNotification)
        } else {
            // Standard path: the collapsed text becomes the image guide string, while the push
            // message moves to the summary line shown under the expanded picture.
            notifyBuilder.setContentText(getString(R.string.push_image_guide))
            val style = NotificationCompat.BigPictureStyle(notifyBuilder)
            style.setBigContentTitle(title)
            style.setSummaryText(message)
            style.bigPicture(bitmap)
            notifyBuilder.setStyle(style)
            notificationManager.notify(2450, notifyBuilder.build())
        }
    }

    /**
     * Fields missing from the JSON fall back to defaults. A JSONException leaves the values parsed
     * before it and skips the unread-count broadcast. The notification is still posted afterwards
     * with whatever was collected.
     */
    private fun showSelmedorMessage(context: Context, bundle: Bundle) {
        LogHelper.logMessage(TAG, ":::::: showSelmedorMessage :::::: bundle :::::: $bundle")

        val intent = Intent(context, HomeActivity::class.java).apply {
            putExtra("from", "gcm")
        }

        val data = bundle.getString("message")
        LogHelper.logMessage(TAG, ":::::: showSelmedorMessage :::::: data :::::: $data")

        // When the JSON cannot be parsed at all, these initial values are used: empty title,
        // message and unread count, and color 0.
        var unreadCount: String = ""
        var title = ""
        var message = ""
        var imageUrl = ""
        var linkUrl = ""
        var fontColor = 0

        try {
            // data is not null here, because handleIntent only posts this call when the same
            // "message" extra is non-null.
            val dataObj = JSONObject(data)

            // An absent key gives "0", but a parse failure leaves the empty string from above.
            unreadCount = if (dataObj.has("unreadCount")) dataObj.getString("unreadCount") else "0"
            message = if (dataObj.has("msg")) dataObj.getString("msg") else ""

            if (dataObj.has("linkUrl")) {
                linkUrl = dataObj.getString("linkUrl")

                // "checkPushAllow" is kept verbatim. A value starting with "http" is used
                // unchanged. Anything else, e.g. "/notice/5", is appended to the fixed host so it
                // becomes an absolute address.
                if (linkUrl != "checkPushAllow") {
                    linkUrl = if (linkUrl.startsWith("http")) {
                        dataObj.getString("linkUrl")
                    } else {
                        "https://mauto.selmedor.com" + dataObj.getString("linkUrl")
                    }
                }
            }


            // Notification title
            title = if (dataObj.has("title")) dataObj.getString("title") else getString(R.string.app_name)


            // 이미지가 있을경우 BigPictureStyle
            imageUrl = if (dataObj.has("imageUrl")) {
                dataObj.getString("imageUrl")
            } else {
                ""
            }

            // push json data에서 내려오는 hex color를 parsing
            if (dataObj.has("fontColor")) {
                fontColor = parseFontColor(dataObj.getString("fontColor"))
            }

            // send broadcast unreadCount
            val broadcastIntent = Intent()
            // An implicit broadcast identified only by this action string, carrying the unread
            // count as a String extra. It is sent only if every field above parsed without a
            // JSONException.
            broadcastIntent.action = "com.selmedor.autopush.push.receiver"
            broadcastIntent.putExtra("unreadCount", unreadCount)
            sendBroadcast(broadcastIntent)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Forcing 0 makes both display paths use the standard styles after a parse error.
            fontColor = 0
        }

        // No "url" extra is added when the push had no linkUrl. "checkPushAllow" is passed on
        // unchanged for HomeActivity to interpret.
        if (!TextUtils.isEmpty(linkUrl)) {
            if (linkUrl != "checkPushAllow") {
                if (linkUrl.startsWith("http")) {
                    intent.putExtra("url", linkUrl)
                } else {
                    intent.putExtra("url", "https://mauto.selmedor.com$linkUrl")
                }
            } else {
                intent.putExtra("url", linkUrl)
            }
        }

        // Always attached, even when empty after a parse failure.
        intent.putExtra("unreadCount", unreadCount)

        LogHelper.logMessage(TAG, ":::::: showSelmedorMessage :::::: title :::::: $title")
        LogHelper.logMessage(TAG, ":::::: showSelmedorMessage :::::: message :::::: $message")
        LogHelper.logMessage(TAG, ":::::: showSelmedorMessage :::::: imageUrl :::::: $imageUrl")


        // Only a non-empty imageUrl takes the asynchronous download path. If the download fails,
        // requestBigImage falls back to showNotification, so the push is never dropped for lack of
        // an image.
        if (!TextUtils.isEmpty(imageUrl)) {
            requestBigImage(context, intent, title, message, imageUrl, fontColor)
        } else {
            showNotification(context, intent, title, message, fontColor)
        }

    }

    private fun showNotification(context: Context, intent: Intent, title: String?, message: String?, fontColor: Int) {
        LogHelper.logMessage(TAG, ":::::: showNotification ::::::")

        val channelId = getString(R.string.noti_channel_default_id)
        val channelName = getString(R.string.noti_channel_default_name)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifyBuilder = buildNotification(intent, title, message, channelId)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    enableVibration(true)
                    enableLights(true)
                    vibrationPattern = longArrayOf(100, 300, 100, 300, 100)
                }
            )
        }

        // Custom path: the collapsed view reuses the big-picture layout without setting an image,
        // and the expanded view uses layout_notification with the title in fontColor and the local
        // time of posting.
        if (fontColor != 0) { // font color
            val time = DateFormat.getTimeFormat(applicationContext).format(Date())
            notifyBuilder.setCustomContentView(createBigPictureViews(title, message, time, fontColor))
            // Custom Notification RemoteViews
            val remoteViews = RemoteViews(packageName, R.layout.layout_notification).apply {
                setImageViewResource(R.id.notify_image, R.drawable.ic_launcher)
                setTextViewText(android.R.id.title, title)
                setTextViewText(android.R.id.text2, message)
                setTextViewText(R.id.notify_time, time)
                setTextColor(android.R.id.title, fontColor)
            }

            // 기본 Notification Body
            val contentNotification = notifyBuilder.build()
            // Replaces the builder's expanded view after build, as in the image path.
            contentNotification.bigContentView = remoteViews

            notificationManager.notify(
                2450,
                contentNotification
            )
        } else {
            // BigTextStyle lets a long message show in full when expanded instead of being cut to
            // one line.
            val style = NotificationCompat.BigTextStyle(notifyBuilder)
            style.bigText(message)
            notifyBuilder.setStyle(style)
            notificationManager.notify(2450, notifyBuilder.build())
        }
    }

    /**
     * Builds the collapsed custom view used by both paths: app icon, title, message and time, with
     * only the title tinted. The notify_bigpicture view of this layout is left unset here.
     */
    private fun createBigPictureViews(title: String?, message: String?, time: String?, fontColor: Int): RemoteViews {
        return RemoteViews(packageName, R.layout.layout_big_picture_notification).apply {
            setImageViewResource(R.id.notify_image, R.drawable.ic_launcher)
            setTextViewText(android.R.id.title, title)
            setTextViewText(android.R.id.text2, message)
            setTextViewText(R.id.notify_time, time)
            setTextColor(android.R.id.title, fontColor)
        }
    }

    /**
     * Overrides the intent dispatch and does not call super, so every push intent is handled only
     * by this code. A null intent or null extras throws at the !! operators. Intents without a
     * "message" string are logged and otherwise ignored.
     */
    public override fun handleIntent(intent: Intent?) {
        LogHelper.logMessage(TAG, ":::::: handleIntent")

        val extras = intent!!.extras!!
        val messageBody = extras.getString("message")

        LogHelper.logMessage(TAG, ":::::: handleIntent :::::: $messageBody")

        if (messageBody != null) {
            // Posting to the main looper means showSelmedorMessage, and the notification calls made
            // directly from it, run on the main thread.
            Handler(Looper.getMainLooper()).post { showSelmedorMessage(applicationContext, extras) }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The new token is only logged here. Nothing in this class stores it or sends it anywhere.
        LogHelper.logMessage("pys New_Token : ", token)
    }
}

/*
 * Shows and edits the settings screen: push notification switches, a quiet-hours window with start
 * and end times, login and logout, auto and biometric login, the version label and a cache wipe.
 * onCreate reads the login flag and calls initViews, which inflates the layout, enables or
 * disables controls for that state, attaches a click listener to every control and ends in
 * loadSettings, which copies stored preferences into the switches. PushToggleClickListener
 * dispatches each click by view id. A push change sends a config request through NetworkManager,
 * writes the matching AppPreferences value and calls updateDependentViews, which keeps the
 * quiet-hours controls consistent with the other switches. The Y/N string fields and the two HH:mm
 * time fields are the in-memory copies that the handlers and the time picker read and write
 * between calls.
 */
package com.selmedor.autopush

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.ActionBar

import app.network.NetworkManager
import app.preferences.AppPreferences
import app.util.AppUtil
import app.util.CookieUtil
import app.util.LinkHandler
import app.util.LogHelper

import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.setting_activity.*

import ui.dialog.AgreeConfirmDialog
import ui.dialog.OneButtonDialog
import ui.dialog.TwoButtonDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Settings screen whose real state lives in AppPreferences and is only mirrored in its fields and
 * views. It inflates its own layout and hands it to addContentLayout before any view property is
 * used.
 */
class SettingActivity : ToolbarBaseActivity() {

    private val logTag = "SettingActivity"

    /**
     * Read once in onCreate. It gates the comment, chat and auto-login handlers and the enabled
     * state set in initViews, and it is not re-read after logout.
     */
    private var loggedIn: Boolean = false
    /**
     * Y/N mirrors of the stored push flags. loadSettings sets them, and the switches are checked
     * by comparing each one with "Y".
     */
    private var marketingPush: String = ""
    private var commentPush: String = ""
    private var messagePush: String = ""

    /**
     * Y/N mirror of the stored quiet-hours use flag, set by loadSettings and used only to check
     * its switch.
     */
    private var etiquettePush: String = ""
    /**
     * Quiet-hours bounds held as 24-hour HH:mm text. loadSettings fills them with defaults when
     * the stored value is empty, and showTimePicker both seeds its dialog from them and compares a
     * new pick against the opposite bound.
     */
    private var etiquetteStartTime: String = ""
    private var etiquetteEndTime: String = ""

    // HH:mm -> a hh:mm 변경
    private fun formatTime(time: String): String {
        var parseTime = ""
        try {
            // Parses the stored 24-hour value and renders it in 12-hour form with the Korean AM/PM
            // marker in front. For example, 23:00 becomes 11:00 after the afternoon marker, and
            // 08:00 becomes 08:00 after the morning marker.
            val dateFormat = SimpleDateFormat("HH:mm", Locale.KOREA)
            val date = dateFormat.parse(time)
            val changeFormat = SimpleDateFormat("a hh:mm", Locale.KOREA)
            parseTime = changeFormat.format(date)
            LogHelper.logMessage(logTag, "changeTimeFormat :::::: try :::::: parseTime : $parseTime")
        } catch (e: Exception) {
            // Any parse failure, such as an empty or malformed string, falls back to the current
            // clock time, so the returned label is never empty.
            val calendar = Calendar.getInstance()
            val changeFormat = SimpleDateFormat("a hh:mm", Locale.KOREA)
            parseTime = changeFormat.format(calendar.time)
            LogHelper.logMessage(logTag, "changeTimeFormat :::::: catch :::::: parseTime : $parseTime")
        }
        return parseTime
    }

    /**
     * Rejects a new time only when it equals the opposite bound. If either side is empty the check
     * passes, and the order of the two times is never compared, so a window that crosses midnight,
     * such as 23:00 to 08:00, is accepted. Example: the end is 08:00 and the user picks 08:00 as
     * the start, so the alert is shown, false is returned and the caller stores nothing.
     */
    private fun isTimeRangeValid(oldSetTime: String, newSetTime: String): Boolean {
        LogHelper.logMessage(logTag, "checkTimeValue :::::: oldSetTime : $oldSetTime, newSetTime : $newSetTime")
        if (!TextUtils.isEmpty(oldSetTime) && !TextUtils.isEmpty(newSetTime) && oldSetTime == newSetTime) {
            val alertDialog = AlertDialog.Builder(this@SettingActivity)
            alertDialog.setMessage("시작시각과 종료시각을 같은 시각으로 설정할 수 없습니다.")
                .setPositiveButton("확인", null)
            alertDialog.create().show()
            return false
        }
        return true
    }

    /**
     * Opens LoginActivity with type "login" and one of two URLs, chosen by whether biometric login
     * is stored as enabled. It then finishes this screen, so Back does not return here. Both
     * branches assign the activity's own intent property rather than a local variable.
     */
    private fun goToLogin() {
        if (!AppPreferences.getBiometricLoginEnabled(this)) {

            intent = Intent(this@SettingActivity, LoginActivity::class.java)
            intent.putExtra("type", "login")
            intent.putExtra(
                "url",
                "https://auto.vendor.example/social/connect.php?site=combine&returnUrl=https://mauto.vendor.example"
            )
            startActivity(intent)
            finish()
        } else {
            intent = Intent(this@SettingActivity, LoginActivity::class.java)
            intent.putExtra("type", "login")
            intent.putExtra(
                "url",
                "https://auth.vendor.example/login/biometry"
            )

            startActivity(intent)
            finish()
        }
    }

    /**
     * Logs out locally. When both a member sequence and a push id are stored, it also sends the
     * server a device-member request and turns off the comment and chat pushes with their
     * lowercase codes.
     */
    private fun logout() {
        if (!TextUtils.isEmpty(AppPreferences.getMemberSeq(this)) && !TextUtils.isEmpty(AppPreferences.getPushId(this))) {
            NetworkManager.getInstance()
                .requestPushDeviceMember(
                    this, AppPreferences.getMemberSeq(this), AppPreferences.getPushId(this), "bn"
                )
            NetworkManager.getInstance()
                .requestPushConfigSave(
                    this, AppPreferences.getMemberSeq(this), AppPreferences.getPushId(this), "b", null,
                    null
                )
            AppPreferences.setPushCommentNoti(this, false)
            // 회원 정보는 아래에서 지워지므로 지연 요청에 쓸 값을 미리 보관
            val memberSeq = AppPreferences.getMemberSeq(this@SettingActivity)
            val pushId = AppPreferences.getPushId(this@SettingActivity)
            // The chat-off request runs 500 ms after the comment-off request on the main thread,
            // and the stored chat flag is cleared only when that runnable runs.
            Handler(Looper.getMainLooper()).postDelayed({
                NetworkManager.getInstance()
                    .requestPushConfigSave(
                        this@SettingActivity, memberSeq, pushId, "n", null, null
                    )
                AppPreferences.setPushMessageNoti(this@SettingActivity, false)
            }, 500)
            AppPreferences.setMemberSeq(this@SettingActivity, "")
        }

        // Runs whether or not the server calls above ran: it clears auto login, the named cookie,
        // every cookie for the domain and both stored cookie strings.
        AppPreferences.setAutoLogin(this@SettingActivity, false)
        CookieUtil.deleteCookie(this@SettingActivity, ".vendor.example", "cipher")
        CookieUtil.deleteDomainCookies(this@SettingActivity, ".vendor.example")
        AppPreferences.setCookie(this@SettingActivity, "")
        AppPreferences.setPartnerCookie(this@SettingActivity, "")

        // Sends a broadcast on the app's push receiver action carrying an unread count of "0" as a
        // string extra.
        val intent = Intent()
        intent.setAction("com.selmedor.autopush.push.receiver")
        intent.putExtra("unreadCount", "0")
        sendBroadcast(intent)
        // Returns to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP. If a HomeActivity already exists
        // in the task, the activities above it, including this one, are removed.
        startActivity(
            LinkHandler.IntentBuilder(this@SettingActivity, HomeActivity::class.java)
                .setFlags2(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setReloadUrl(null, this@SettingActivity)
                .build()
        )
    }

    /**
     * Copies preferences into the fields and switches, then lets the system notification state
     * override the push switches. A push type of 1 means marketing is on, and any other value
     * means off.
     */
    private fun loadSettings() {
        // 설정값에 따라 view 업데이트 시작
        if (AppPreferences.getPushType(this) == 1) {
            marketingPush = "Y"
        } else {
            marketingPush = "N"
        }

        if (AppPreferences.getPushCommentNoti(this)) {
            commentPush = "Y"
        } else {
            commentPush = "N"
        }

        if (AppPreferences.getPushMessageNoti(this)) {
            messagePush = "Y"
        } else {
            messagePush = "N"
        }
        if (AppPreferences.getPushEtiquetteUse(this)) {
            etiquettePush = "Y"
        } else {
            etiquettePush = "N"
        }

        // An empty stored start or end falls back to 23:00 and 08:00, so formatTime and the picker
        // always receive a parsable value on first use.
        if (!TextUtils.isEmpty(AppPreferences.getPushEtiquetteStartTime(this))) {
            etiquetteStartTime = AppPreferences.getPushEtiquetteStartTime(this).toString()
        } else {
            etiquetteStartTime = "23:00"
        }

        if (!TextUtils.isEmpty(AppPreferences.getPushEtiquetteEndTime(this))) {
            etiquetteEndTime = AppPreferences.getPushEtiquetteEndTime(this).toString()
        } else {
            etiquetteEndTime = "08:00"
        }

        // The switches are set from the Y/N fields. Setting isChecked in code does not trigger the
        // OnClickListeners attached in initViews, so no request is sent here.
        setting_push_marketing_button.isChecked = marketingPush.equals("Y") // 혜택, 이벤팅, 쇼핑 알림
        setting_push_comment_button.isChecked = commentPush.equals("Y") // 댓글, 좋아요 소식
        setting_push_message_button.isChecked = messagePush.equals("Y") // 채팅

        setting_auto_login_button.isChecked = AppPreferences.getAutoLogin(this)

        setting_biometric_login_button.isChecked = AppPreferences.getBiometricLoginEnabled(this)

        setting_push_etiquette_button.isChecked = etiquettePush.equals("Y") // 매너모드
        setting_push_etiquette_start_time.text = formatTime(etiquetteStartTime)
        setting_push_etiquette_end_time.text = formatTime(etiquetteEndTime)

        //알림설정 on,off 여부
        val sdkVersion = Build.VERSION.SDK_INT
        // From API 33 the POST_NOTIFICATIONS runtime permission decides, from API 24 to 32 the
        // app-level notification toggle decides, and below 24 nothing is checked. When
        // notifications are blocked, the four push switches are only shown as off; the stored
        // preferences are left as they were.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this@SettingActivity,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                setting_push_marketing_button.isChecked = false
                setting_push_comment_button.isChecked = false
                setting_push_message_button.isChecked = false
                setting_push_etiquette_button.isChecked = false
            }
        } else if (sdkVersion >= Build.VERSION_CODES.N) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!notificationManager.areNotificationsEnabled()) {
                setting_push_marketing_button.isChecked = false
                setting_push_comment_button.isChecked = false
                setting_push_message_button.isChecked = false
                setting_push_etiquette_button.isChecked = false
            }
        }
        // 설정값에 따라 view 업데이트 종료

        updateDependentViews()
    }

    /**
     * Must run after super.onCreate and before any view is used, because the synthetic view
     * properties resolve only once the inflated layout has been added through addContentLayout.
     */
    private fun initViews() {
        setupToolbar()
        val layout = LayoutInflater.from(this@SettingActivity).inflate(R.layout.setting_activity, null)
        addContentLayout(layout)

        if (!TextUtils.isEmpty("3.1.50")) {
            setting_version_text.text = "3.1.50"
        }

        // Logged in: the comment, chat and auto-login switches are enabled and only the logout
        // button shows. Logged out: those switches and the biometric switch are disabled and only
        // the login button shows.
        if (loggedIn){
            setting_push_comment_button.isEnabled = true // 댓글, 좋아요 소식
            setting_push_comment_button.isClickable = true

            setting_push_message_button.isEnabled = true // 채팅
            setting_push_message_button.isClickable= true

            setting_auto_login_button.isEnabled = true // 로그인 상태 유지
            setting_auto_login_button.isClickable = true

            setting_login_button.visibility = View.GONE
            setting_logout_button.visibility = View.VISIBLE
        } else { // 로그아웃 상태 일 때는 비활성화
            setting_push_comment_button.isEnabled = false // 댓글, 좋아요 소식
            setting_push_comment_button.isClickable = false

            setting_push_message_button.isEnabled = false // 채팅
            setting_push_message_button.isClickable =  false

            setting_auto_login_button.isEnabled = false // 로그인 상태 유지
            setting_auto_login_button.isClickable = false

            //로그아웃 상태 시 로그인 버튼 노출
            setting_login_button.visibility = View.VISIBLE
            setting_logout_button.visibility = View.GONE

            setting_biometric_login_button.isEnabled = false // 생체인식(지문 인식.페이스 인식) 로그인
            setting_biometric_login_button.isClickable = false
        }

        // Runs after the login block and overrides it for the biometric switch. The switch is
        // enabled exactly when biometric login is stored as enabled, even while logged out.
        if(!AppPreferences.getBiometricLoginEnabled(this@SettingActivity)){
            setting_biometric_login_button.isEnabled = false
            setting_biometric_login_button.isClickable = false
        }else{
            setting_biometric_login_button.isEnabled = true
            setting_biometric_login_button.isClickable = true
        }

        // button click listener set
        setting_push_marketing_button.setOnClickListener(PushToggleClickListener())
        // Each view gets its own listener instance. They share no state, because onClick works
        // only from the clicked view's id and the activity's fields.
        setting_push_comment_button.setOnClickListener(PushToggleClickListener())
        setting_push_message_button.setOnClickListener(PushToggleClickListener())
        setting_push_etiquette_button.setOnClickListener(PushToggleClickListener())
        setting_push_etiquette_start_button.setOnClickListener(PushToggleClickListener())
        setting_push_etiquette_end_button.setOnClickListener(PushToggleClickListener())
        setting_login_button.setOnClickListener(PushToggleClickListener())
        setting_logout_button.setOnClickListener(PushToggleClickListener())
        setting_auto_login_button.setOnClickListener(PushToggleClickListener())
        setting_biometric_login_button.setOnClickListener(PushToggleClickListener())
        setting_delete_cache_button.setOnClickListener(PushToggleClickListener())

        // Called last, so the enabled states and listeners are already in place before the
        // switches take their stored values.
        loadSettings()
    }

    /**
     * Opens a 12-hour TimePickerDialog for the start or end of quiet hours. On a valid pick it
     * updates, in order, the field, the label, the server and the preferences.
     */
    private fun showTimePicker(isStartTime: Boolean) {
        val timePickerListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)

            // The picked time is turned into zero-padded 24-hour text, the same form loadSettings
            // reads and formatTime parses. For example, hour 7 and minute 5 give 07:05.
            val dateFormat = SimpleDateFormat("HH:mm", Locale.KOREA)
            val time = dateFormat.format(calendar.time)
            LogHelper.logMessage(logTag, "showTimePicker :::::: hour : $hour, minute : $minute, time : $time")

            var canUse = false

            if (isStartTime) { // 시작시간 설정
                // A new start is checked against the current end. A rejected pick leaves the
                // field, the label and the preferences unchanged.
                canUse = isTimeRangeValid(etiquetteEndTime, time)
                if (canUse) {
                    etiquetteStartTime = time
                    setting_push_etiquette_start_time.text = formatTime(etiquetteStartTime)
                    // Only the start time is sent; the end argument is null. No member sequence is
                    // passed, so the request carries only the push id.
                    NetworkManager.getInstance().requestPushConfigSave(
                        this, null, AppPreferences.getPushId(this), "M",etiquetteStartTime, null)

                    AppPreferences.setPushEtiquetteStartTime(this, etiquetteStartTime)
                }
            } else { // 종료시간 설정
                // A new end is checked against the current start and, if valid, is sent with the
                // start argument set to null.
                canUse = isTimeRangeValid(etiquetteStartTime, time)
                if (canUse) {
                    etiquetteEndTime = time
                    setting_push_etiquette_end_time.text = formatTime(etiquetteEndTime)
                    NetworkManager.getInstance().requestPushConfigSave(
                        this@SettingActivity, null, AppPreferences.getPushId(this@SettingActivity), "M", null,etiquetteEndTime)

                    AppPreferences.setPushEtiquetteEndTime(this@SettingActivity, etiquetteEndTime)
                }
            }
        }

        // Seeds the dialog with the stored HH:mm value. It falls back to the current hour and
        // minute when the field is empty or does not split into exactly two parts on the colon.
        val calendar = Calendar.getInstance()

        val time = if (isStartTime) etiquetteStartTime else etiquetteEndTime // 시작시간 설정 : 종료시간 설정

        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var minutes = calendar.get(Calendar.MINUTE)

        if (!TextUtils.isEmpty(time)) {
            val timeArr = time.split(":")
            if (timeArr.size == 2) {
                hour = timeArr[0].toInt()
                minutes = timeArr[1].toInt()
            }
        }

        // The false argument puts the dialog in 12-hour mode, matching the labels that formatTime
        // produces.
        val timePickerDialog = TimePickerDialog(this, timePickerListener, hour, minutes, false)
        timePickerDialog.show()
    }

    /**
     * Keeps quiet hours consistent with the three push switches, then colours and locks the time
     * rows according to the quiet-hours switch. It reads the switches' displayed state, not the
     * preferences, so the visual override in loadSettings also counts here.
     */
    private fun updateDependentViews() {
        // 푸시 알림 사용여부에 따른 방해금지모드 버튼 enable / disable
        if (!setting_push_marketing_button.isChecked && !setting_push_comment_button.isChecked && !setting_push_message_button.isChecked) {
            AppPreferences.setPushEtiquetteUse(this@SettingActivity, false)

            setting_push_etiquette_button.isChecked = false
            setting_push_etiquette_button.isEnabled = false
            Handler(Looper.getMainLooper()).postDelayed({
                NetworkManager.getInstance()
                    .requestPushConfigSave(
                        this@SettingActivity, null, AppPreferences.getPushId(this@SettingActivity), "m",null, null)
            }, 500)

        } else {
            // Only re-enables the switch; it does not turn quiet hours back on or change
            // preferences.
            setting_push_etiquette_button.isEnabled = true
        }

        // 방해금지모드 사용여부에 따른 버튼 색깔 및 enable / disable
        if (!setting_push_etiquette_button.isChecked) {
            setting_push_etiquette_start_label.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_unable_color
                )
            )
            setting_push_etiquette_start_time.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_unable_color
                )
            )

            setting_push_etiquette_end_label.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_unable_color
                )
            )
            setting_push_etiquette_end_time.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_unable_color
                )
            )

            setting_push_etiquette_desc.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_unable_color2
                )
            )

            setting_push_etiquette_start_button.isClickable = false
            setting_push_etiquette_end_button.isClickable = false

        } else {
            // When quiet hours are checked, all five texts use the same enabled colour and both
            // time rows accept clicks again.
            setting_push_etiquette_start_label.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_able_color
                )
            )
            setting_push_etiquette_start_time.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_able_color
                )
            )

            setting_push_etiquette_end_label.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_able_color
                )
            )
            setting_push_etiquette_end_time.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_able_color
                )
            )

            setting_push_etiquette_desc.setTextColor(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.setting_text_able_color
                )
            )

            setting_push_etiquette_start_button.isClickable = true
            setting_push_etiquette_end_button.isClickable = true
        }
    }

    /**
     * Makes the layout's toolbar the action bar, with a back arrow drawn from btn_back and a title
     * set through setTitleText.
     */
    override fun setupToolbar() {
        setSupportActionBar(setting_toolbar)
        supportActionBar?.run {
            displayOptions = ActionBar.DISPLAY_HOME_AS_UP
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.btn_back)
            setTitleText("설정")
        }
    }

    /**
     * The login flag is read before initViews, because initViews enables or disables controls
     * based on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogHelper.logMessage(logTag, ":::::: onCreate")

        super.onCreate(savedInstanceState)

        loggedIn = AppPreferences.isLogin(this)
        LogHelper.logMessage(logTag, "isLogin : $loggedIn")

        initViews()
    }

    /**
     * One handler for every control on the screen, dispatching by view id. For switches, isChecked
     * already holds the new state when onClick runs, so each branch reads that state and, when it
     * rejects the change, sets it back.
     */
    inner class PushToggleClickListener : View.OnClickListener {

        override fun onClick(v: View?) {

            when (v?.id) {

                // Marketing needs only a stored push id, not a login, and its request carries no
                // member sequence. Without a push id, nothing is sent or stored.
                R.id.setting_push_marketing_button ->
                    if (!TextUtils.isEmpty(AppPreferences.getPushId(this@SettingActivity))) {
                        if (setting_push_marketing_button.isChecked) {
                            //알림설정 on,off 여부
                            val sdkVersion = Build.VERSION.SDK_INT
                            // Turning it on first needs notifications to be allowed: the
                            // POST_NOTIFICATIONS permission from API 33, and the app notification
                            // toggle below that. If they are blocked, the settings dialog is
                            // shown, the switch is reset to off and the early return skips every
                            // request.
                            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(
                                        this@SettingActivity,
                                        android.Manifest.permission.POST_NOTIFICATIONS
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    AppUtil.showPermissionSettingDialog(
                                        this@SettingActivity, R.string.message_notification_permission
                                    )
                                    setting_push_marketing_button.isChecked = false
                                    return
                                }
                            } else {
                                val notificationManager =
                                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                if (!notificationManager.areNotificationsEnabled()) {
                                    AppUtil.showPermissionSettingDialog(
                                        this@SettingActivity,
                                        R.string.message_notification_permission
                                    )
                                    setting_push_marketing_button.isChecked = false
                                    return
                                }
                            }

                            // The new state is stored as push type 1 or 0, and AgreeConfirmDialog
                            // is shown with the tag Y or N to match it. An uppercase code is sent
                            // when turning on and a lowercase one when turning off.
                            marketingPush = "Y"
                            NetworkManager.getInstance()
                                .requestPushConfigSave(
                                    this@SettingActivity, null, AppPreferences.getPushId(this@SettingActivity), "W",
                                    null, null
                                )

                            AppPreferences.setPushType(this@SettingActivity, 1)
                            AgreeConfirmDialog().show(fragmentManager, "Y")
                        } else {
                            marketingPush = "N"
                            NetworkManager.getInstance()
                                .requestPushConfigSave(
                                    this@SettingActivity, null, AppPreferences.getPushId(this@SettingActivity), "w",
                                    null, null
                                )

                            AppPreferences.setPushType(this@SettingActivity, 0)
                            AgreeConfirmDialog().show(fragmentManager, "N")
                        }
                        // Called after both on and off. Turning marketing off while comment and
                        // chat are already off also turns quiet hours off.
                        updateDependentViews()
                    }

                // Comment pushes need a login plus a stored push id and member sequence. Their
                // requests carry the member sequence, and they use the same permission gate as
                // marketing before turning on.
                R.id.setting_push_comment_button ->
                    if (loggedIn && !TextUtils.isEmpty(AppPreferences.getPushId(this@SettingActivity))
                        && !TextUtils.isEmpty(AppPreferences.getMemberSeq(this@SettingActivity))
                    ) {
                        if (setting_push_comment_button.isChecked) {
                            //알림설정 on,off 여부
                            val sdkVersion = Build.VERSION.SDK_INT
                            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(
                                        this@SettingActivity,
                                        android.Manifest.permission.POST_NOTIFICATIONS
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    AppUtil.showPermissionSettingDialog(
                                        this@SettingActivity, R.string.message_notification_permission
                                    )
                                    setting_push_comment_button.isChecked = false
                                    return
                                }
                            } else {
                                val notificationManager =
                                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                if (!notificationManager.areNotificationsEnabled()) {
                                    AppUtil.showPermissionSettingDialog(
                                        this@SettingActivity,
                                        R.string.message_notification_permission
                                    )
                                    setting_push_comment_button.isChecked = false
                                    return
                                }
                            }

                            NetworkManager.getInstance()
                                .requestPushConfigSave(
                                    this@SettingActivity, AppPreferences.getMemberSeq(this@SettingActivity),
                                    AppPreferences.getPushId(this@SettingActivity), "B", null, null
                                )
                            AppPreferences.setPushCommentNoti(this@SettingActivity, true)
                        } else {
                            commentPush = "N"
                            NetworkManager.getInstance()
                                .requestPushConfigSave(
                                    this@SettingActivity, AppPreferences.getMemberSeq(this@SettingActivity),
                                    AppPreferences.getPushId(this@SettingActivity), "b", null, null
                                )
                            AppPreferences.setPushCommentNoti(this@SettingActivity, false)
                        }
                        updateDependentViews()
                    }

                // Same flow as comment pushes, but for chat, with its own pair of codes and its
                // own stored flag.
                R.id.setting_push_message_button ->
                    if (loggedIn && !TextUtils.isEmpty(AppPreferences.getPushId(this@SettingActivity))
                        && !TextUtils.isEmpty(AppPreferences.getMemberSeq(this@SettingActivity))
                    ) {
                        if (setting_push_message_button.isChecked) {
                            //알림설정 on,off 여부
                            val sdkVersion = Build.VERSION.SDK_INT
                            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(
                                        this@SettingActivity,
                                        android.Manifest.permission.POST_NOTIFICATIONS
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    AppUtil.showPermissionSettingDialog(
                                        this@SettingActivity, R.string.message_notification_permission
                                    )
                                    setting_push_message_button.isChecked = false
                                    return
                                }
                            } else {
                                val notificationManager =
                                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                if (!notificationManager.areNotificationsEnabled()) {
                                    AppUtil.showPermissionSettingDialog(
                                        this@SettingActivity,
                                        R.string.message_notification_permission
                                    )
                                    setting_push_message_button.isChecked = false
                                    return
                                }
                            }

                            NetworkManager.getInstance()
                                .requestPushConfigSave(
                                    this@SettingActivity, AppPreferences.getMemberSeq(this@SettingActivity),
                                    AppPreferences.getPushId(this@SettingActivity), "N", null, null
                                )
                            AppPreferences.setPushMessageNoti(this@SettingActivity, true)
                        } else {
                            NetworkManager.getInstance()
                                .requestPushConfigSave(
                                    this@SettingActivity, AppPreferences.getMemberSeq(this@SettingActivity),
                                    AppPreferences.getPushId(this@SettingActivity), "n", null, null
                                )
                            AppPreferences.setPushMessageNoti(this@SettingActivity, false)
                        }
                        updateDependentViews()
                    }

                // The quiet-hours toggle sends its on or off code without times. The stored start
                // and end times are kept, and only the use flag changes.
                R.id.setting_push_etiquette_button ->
                    if (!TextUtils.isEmpty(AppPreferences.getPushId(this@SettingActivity))) {
                        if (setting_push_etiquette_button.isChecked) {
                            NetworkManager.getInstance().requestPushConfigSave(
                                this@SettingActivity, null, AppPreferences.getPushId(this@SettingActivity), "M",
                                null, null
                            )
                            AppPreferences.setPushEtiquetteUse(this@SettingActivity, true)
                            updateDependentViews()

                        } else {
                            NetworkManager.getInstance().requestPushConfigSave(
                                this@SettingActivity, null, AppPreferences.getPushId(this@SettingActivity), "m",
                                null, null
                            )
                            AppPreferences.setPushEtiquetteUse(this@SettingActivity, false)
                            updateDependentViews()
                        }
                    }

                // The time rows open the picker directly; their clickability, set in
                // updateDependentViews, is what blocks this while quiet hours are off.
                R.id.setting_push_etiquette_start_button -> showTimePicker(true)
                R.id.setting_push_etiquette_end_button -> showTimePicker(false)
                R.id.setting_login_button -> goToLogin()
                R.id.setting_logout_button -> logout()
                // Auto login is written only while logged in. Otherwise initViews has already
                // disabled the switch.
                R.id.setting_auto_login_button -> {
                    if (loggedIn) {
                        AppPreferences.setAutoLogin(
                            this@SettingActivity,
                            setting_auto_login_button.isChecked
                        )
                    }
                }

                // 생체인식 로그인 해제
                R.id.setting_biometric_login_button ->
                    if (AppPreferences.getBiometricLoginEnabled(this@SettingActivity)) {
                        // The click has already flipped the switch, so it is set back to the
                        // stored value, which is on here, until the user confirms in the dialog.
                        setting_biometric_login_button.isChecked = AppPreferences.getBiometricLoginEnabled(this@SettingActivity)
                        val twoBtnCommonDialog =
                            TwoButtonDialog(
                                this@SettingActivity,
                                "안내",
                                getString(R.string.delete_biometric_login),
                                "취소", "확인"
                            )
                        // Confirm turns biometric login off, clears its stored user id and shows a
                        // completion dialog. When that dialog closes, the switch is unchecked and
                        // disabled from the now-false preference.
                        twoBtnCommonDialog.setButton2Listener(View.OnClickListener {
                            twoBtnCommonDialog.dismiss()
                            AppPreferences.setBiometricLoginEnabled(this@SettingActivity, false)
                            AppPreferences.setBiometryUserId(this@SettingActivity, "")
                            val oneBtnCommonDialog = OneButtonDialog(
                                this@SettingActivity,
                                "안내", getString(R.string.delete_biometric_login_complete),
                                "확인"
                            )
                            oneBtnCommonDialog.setButtonListener(View.OnClickListener {
                                oneBtnCommonDialog.dismiss()
                                setting_biometric_login_button.isChecked = AppPreferences.getBiometricLoginEnabled(this@SettingActivity)
                                setting_biometric_login_button.isEnabled = AppPreferences.getBiometricLoginEnabled(this@SettingActivity)
                            })
                            oneBtnCommonDialog.show()
                        })
                        twoBtnCommonDialog.show()
                        // Cancel closes the dialog and restores the switch from the unchanged
                        // preference, which leaves it checked and enabled.
                        twoBtnCommonDialog.setButton1Listener(View.OnClickListener {
                            twoBtnCommonDialog.dismiss()
                            setting_biometric_login_button.isChecked = AppPreferences.getBiometricLoginEnabled(this@SettingActivity)
                            setting_biometric_login_button.isEnabled = AppPreferences.getBiometricLoginEnabled(this@SettingActivity)
                        })

                        // Runs as soon as the dialog is shown, not after the user answers it.
                        updateDependentViews()
                    }

                R.id.setting_delete_cache_button -> {
                    // Cache clearing is left entirely to AppUtil, with no confirmation asked
                    // first.
                    AppUtil.clearAppCache(this@SettingActivity)
                }
            }
        }
    }
}

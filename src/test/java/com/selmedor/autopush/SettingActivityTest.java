/*
 * Exercises the settings screen against a local ApiServer, with taps made only on enabled,
 * clickable views, followed by draining the main looper. setUp clears the server, grants
 * notification permission, stores a fixed push id and an empty cookie. Every test therefore starts
 * logged out, until logIn stores a session cookie and a member sequence. The device fields the
 * server records (marketing, comment, chat, etiquette, timeStart) are polled with
 * TestSupport.waitFor. Each is an upper-case letter when on and lower-case when off, for example W
 * or w for marketing. Dialogs, fragments tagged Y and N, and toasts are read back through
 * Robolectric shadows.
 */
package com.selmedor.autopush;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.TextView;

import apiserver.ApiServer;
import app.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The push id the server records this device under; device() looks it up by this key.
     */
    private static final String PUSH_ID = "settings-device";
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start("0.0.0");
        // Clearing drops devices recorded by earlier tests, so device() reflects only this test's
        // requests.
        server.clear();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        AppPreferences.setPushId(app, PUSH_ID);
        // An empty cookie leaves the screen logged out, and loggedOutOffersOnlyLogin relies on
        // that.
        AppPreferences.setCookie(app, "");
    }

    private void logIn() {
        AppPreferences.setCookie(app, "PHPSESSID=abc");
        AppPreferences.setMemberSeq(app, "77");
    }

    private ApiServer.Device device() {
        ApiServer.Device d = server.device(PUSH_ID);
        // Until the first report arrives, an empty Device is returned, so the waitFor conditions
        // compare against null fields instead of throwing.
        return d != null ? d : new ApiServer.Device();
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** A user's tap, on an enabled view. */
    private static void tap(View view) {
        // performClick runs the listener whatever the view's state, so this assertion is what
        // limits the tap to controls a user could press.
        assertTrue(view.isEnabled() && view.isClickable());
        view.performClick();
        // Idling runs what the click posted, such as dialogs and delayed reports.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(SettingActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    private static boolean checked(SettingActivity activity, int id) {
        return ((Checkable) activity.findViewById(id)).isChecked();
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickTime(SettingActivity activity, int button, int hour, int minute) {
        tap(activity, button);
        // The newest dialog is the picker that the button tap just opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button confirms the picker and delivers the chosen hour and minute to the
        // screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsChangeThroughTheirTaps() throws Exception {
        logIn();
        SettingActivity activity = open();
        // Every push is off: after 500 ms the screen reports etiquette off.
        TestSupport.waitFor(() -> "m".equals(device().etiquette));
        assertEquals("3.1.50", text(activity, R.id.setting_version_text));
        // The default quiet window is 23:00 to 08:00, and the screen shows it in the localized
        // AM/PM form.
        assertEquals("오후 11:00", text(activity, R.id.setting_push_etiquette_start_time));
        assertEquals("오전 08:00", text(activity, R.id.setting_push_etiquette_end_time));

        tap(activity, R.id.setting_push_marketing_button);
        // Turning marketing on shows a dialog fragment tagged Y; confirming it stores push type 1.
        DialogFragment agreed = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Y");
        assertTrue(agreed.getDialog().isShowing());
        tap(agreed.getView().findViewById(R.id.ivConfirm));
        assertEquals(1, AppPreferences.getPushType(activity));
        tap(activity, R.id.setting_push_comment_button);
        tap(activity, R.id.setting_push_message_button);
        tap(activity, R.id.setting_push_etiquette_button);
        assertTrue(AppPreferences.getPushCommentNoti(activity) && AppPreferences.getPushMessageNoti(activity)
                && AppPreferences.getPushEtiquetteUse(activity));
        pickTime(activity, R.id.setting_push_etiquette_start_button, 7, 5);
        // The label shows 7:05 in AM/PM form, while the stored value is the zero-padded 24-hour
        // 07:05.
        assertEquals("오전 07:05", text(activity, R.id.setting_push_etiquette_start_time));
        assertEquals("07:05", AppPreferences.getPushEtiquetteStartTime(activity));
        // The server should see marketing W, comment B and etiquette M as on, chat N, and the new
        // start time.
        TestSupport.waitFor(() -> "W".equals(device().marketing) && "B".equals(device().comment)
                && "N".equals(device().chat) && "M".equals(device().etiquette) && "07:05".equals(device().timeStart));

        tap(activity, R.id.setting_auto_login_button); // on when never stored
        assertFalse(AppPreferences.getAutoLogin(activity));

        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        // The delete clears the whole cache directory, which is why the parent of the temp file no
        // longer exists, and a toast confirms it.
        tap(activity, R.id.setting_delete_cache_button);
        assertFalse(cached.getParentFile().exists());
        assertEquals(activity.getString(R.string.message_toast_delete_cache), ShadowToast.getTextOfLatestToast());

        ViewGroup toolbar = activity.findViewById(R.id.setting_toolbar);
        // Taps each ImageButton child of the toolbar; one of them finishes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) tap(toolbar.getChildAt(i));
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedOutOffersOnlyLogin() {
        SettingActivity activity = open();
        // When logged out, the logout button is gone and the comment, message, auto-login and
        // biometric switches are disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_logout_button).getVisibility());
        for (int id : new int[] {R.id.setting_push_comment_button, R.id.setting_push_message_button,
                R.id.setting_auto_login_button, R.id.setting_biometric_login_button}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        tap(activity, R.id.setting_login_button);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login button starts LoginActivity with a social connect URL and closes settings.
        assertTrue(login.getStringExtra("url").contains("/social/connect.php"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNotificationPermissionPushesShowOffAndCannotBeTurnedOn() {
        logIn();
        AppPreferences.setPushType(app, 1);
        AppPreferences.setPushCommentNoti(app, true);
        AppPreferences.setPushMessageNoti(app, true);
        // With permission denied, all four switches show off even though the stored preferences
        // say on.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        SettingActivity activity = open();
        for (int id : new int[] {R.id.setting_push_marketing_button, R.id.setting_push_comment_button,
                R.id.setting_push_message_button, R.id.setting_push_etiquette_button}) {
            assertFalse(checked(activity, id));
        }

        // Tapping a switch without permission only shows the permission alert: the switch stays
        // off and the stored type 1 and comment flag stay as they were.
        tap(activity, R.id.setting_push_comment_button);
        assertEquals(activity.getString(R.string.message_notification_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(checked(activity, R.id.setting_push_comment_button));
        assertEquals(1, AppPreferences.getPushType(activity));
        assertTrue(AppPreferences.getPushCommentNoti(activity));
    }

    @Test
    public void equalStartAndEndTimesAreRefused() {
        AppPreferences.setPushType(app, 1);
        AppPreferences.setPushEtiquetteUse(app, true);
        SettingActivity activity = open();
        // An end time of 23:00 equals the default start of 23:00, so it is refused. The label
        // keeps 08:00 and no end time is stored, leaving it empty.
        pickTime(activity, R.id.setting_push_etiquette_end_button, 23, 0);
        assertEquals("시작시각과 종료시각을 같은 시각으로 설정할 수 없습니다.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("오전 08:00", text(activity, R.id.setting_push_etiquette_end_time));
        assertEquals("", AppPreferences.getPushEtiquetteEndTime(activity));
    }

    @Test
    public void allPushesOffTurnsEtiquetteOffAndReportsItAfterHalfASecond() throws Exception {
        AppPreferences.setPushType(app, 1);
        AppPreferences.setPushEtiquetteUse(app, true);
        SettingActivity activity = open();
        assertTrue(checked(activity, R.id.setting_push_marketing_button) && checked(activity, R.id.setting_push_etiquette_button));

        // Uptime before the tap is the reference for the 500 ms report delay checked below.
        long tapped = SystemClock.uptimeMillis();
        tap(activity, R.id.setting_push_marketing_button);
        // Turning marketing off with no other push on shows the fragment tagged N and stores type
        // 0. It also unchecks and disables etiquette and stores it as off.
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag("N")).getDialog().isShowing());
        assertEquals(0, AppPreferences.getPushType(activity));
        assertFalse(checked(activity, R.id.setting_push_etiquette_button));
        assertFalse(activity.findViewById(R.id.setting_push_etiquette_button).isEnabled());
        assertFalse(activity.findViewById(R.id.setting_push_etiquette_start_button).isClickable());
        assertFalse(AppPreferences.getPushEtiquetteUse(activity));

        // The next scheduled task is at least 500 ms after the tap, so the report to the server is
        // delayed rather than sent at once.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() >= tapped + 500);
        TestSupport.waitFor(() -> "w".equals(device().marketing) && "m".equals(device().etiquette));
    }

    @Test
    public void biometricLoginOffAsksTwiceAndCancelKeepsIt() {
        logIn();
        AppPreferences.setBiometricLoginEnabled(app, true);
        AppPreferences.setBiometryUserId(app, "user1");
        SettingActivity activity = open();

        // The first confirmation dialog's tvBtn1 cancels, so both the stored flag and the switch
        // stay on.
        tap(activity, R.id.setting_biometric_login_button);
        assertTrue(checked(activity, R.id.setting_biometric_login_button));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn1));
        assertTrue(AppPreferences.getBiometricLoginEnabled(activity));
        assertTrue(checked(activity, R.id.setting_biometric_login_button));

        tap(activity, R.id.setting_biometric_login_button);
        Dialog question = ShadowDialog.getLatestDialog();
        // tvBtn2 confirms: the dialog closes, the flag turns off and the stored user id becomes
        // empty.
        tap(question.findViewById(R.id.tvBtn2));
        assertFalse(question.isShowing());
        assertFalse(AppPreferences.getBiometricLoginEnabled(activity));
        assertEquals("", AppPreferences.getBiometryUserId(activity));
        // A second dialog follows, and closing it with tvBtn leaves the switch off and disabled.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn));
        assertFalse(checked(activity, R.id.setting_biometric_login_button));
        assertFalse(activity.findViewById(R.id.setting_biometric_login_button).isEnabled());
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToHomeThenSettings() throws Exception {
        logIn();
        AppPreferences.setAutoLogin(app, true);
        AppPreferences.setPushCommentNoti(app, true);
        AppPreferences.setPushMessageNoti(app, true);
        // A cookie set directly in the WebView's cookie store must be gone, or at least lose its
        // value, after logout.
        CookieManager.getInstance().setCookie(".vendor.example", "cipher=secret");
        SettingActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.setting_login_button).getVisibility());

        tap(activity, R.id.setting_logout_button);
        // Logout reports comment b and chat n to the server, both lower case and so off.
        TestSupport.waitFor(() -> "b".equals(device().comment) && "n".equals(device().chat));
        assertFalse(AppPreferences.isLogin(activity));
        assertEquals("", AppPreferences.getMemberSeq(activity));
        assertFalse(AppPreferences.getAutoLogin(activity) || AppPreferences.getPushCommentNoti(activity)
                || AppPreferences.getPushMessageNoti(activity));
        String cookies = CookieManager.getInstance().getCookie(".vendor.example");
        assertTrue(cookies == null || !cookies.contains("secret"));
        // The first broadcast resets the unread count to "0".
        Intent unread = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.selmedor.autopush.push.receiver", unread.getAction());
        assertEquals("0", unread.getStringExtra("unreadCount"));

        // Latest first: Settings again, after Home with CLEAR_TOP closed this one.
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with CLEAR_TOP, which is what closes this settings screen beneath it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}

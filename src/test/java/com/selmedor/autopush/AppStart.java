package com.selmedor.autopush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import apiserver.ApiServer;
import app.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Starts the app in Robolectric the way Android would: the Application, then the launcher activity,
 * or, like `am start` / `am startservice`, the intent given as a URI in -Dapp.intent. Activities
 * that the app starts are started in turn. -Dapp.actions lists what a user does, 2 s apart,
 * separated by "|": "start URI" (as -Dapp.intent), "navigate URL" (the top screen's page navigates
 * to URL), "tap TEXT" (a tap on
 * the view of a shown dialog or the top screen with that text or id name), "allow" or "deny" (the
 * answer to the permission the top screen asked for). It prints what a user
 * would see: activities, dialogs, toasts, the address each WebView was asked to load, the script
 * run in it, notifications, and at the end the stored preferences and the API server's record of
 * this device. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final List<Activity> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(System.getProperty("api.minVersion", "0.0.0"));
        Application app = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("app.intent", "");
        Intent intent;
        if (uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        }
        start(intent);
        LinkedList<String> actions = new LinkedList<>();
        for (String action : System.getProperty("app.actions", "").split("\\|")) {
            if (!action.trim().isEmpty()) {
                actions.add(action.trim());
            }
        }
        String lastToast = null;
        Dialog lastDialog = null;
        String lastScript = null;
        int notifications = 0;
        long next = System.currentTimeMillis() + 2000;
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 8) * 1000 + actions.size() * 2000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            Intent startedIntent;
            while ((startedIntent = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("[app] started " + startedIntent);
                if (startedIntent.getComponent() != null && startedIntent.getComponent().getPackageName().equals(app.getPackageName())) {
                    launch(startedIntent);
                }
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("[app] toast: " + toast);
                lastToast = toast;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                System.out.println("[app] dialog: " + texts(dialog.getWindow().getDecorView()));
                lastDialog = dialog;
            }
            Activity top = top();
            if (top instanceof BaseActivity && ((BaseActivity) top).webView != null) {
                String script = shadowOf(((BaseActivity) top).webView).getLastEvaluatedJavascript();
                if (script != null && !script.equals(lastScript)) {
                    System.out.println("[app] page script run: " + script);
                    lastScript = script;
                }
            }
            List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NOTIFICATION_SERVICE)).getAllNotifications();
            for (; notifications < posted.size(); notifications++) {
                Notification n = posted.get(notifications);
                System.out.println("[app] notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                        + shadowOf(n.contentIntent).getSavedIntent().getExtras());
            }
            if (!actions.isEmpty() && System.currentTimeMillis() > next) {
                act(actions.removeFirst(), top);
                next = System.currentTimeMillis() + 2000;
            }
        }
        for (Activity activity : started) {
            System.out.println("[app] " + activity.getClass().getSimpleName() + ": " + (activity.isFinishing() ? "finished" : "running"));
            if (activity instanceof BaseActivity && ((BaseActivity) activity).webView != null) {
                System.out.println("[app]   WebView asked to load: " + shadowOf(((BaseActivity) activity).webView).getLastLoadedUrl());
            }
        }
        if (top() != null) {
            System.out.println("[app] on top: " + top().getClass().getName());
        }
        for (String name : new String[] {"default_pref", "push_info", "login_info"}) {
            System.out.println("[app] preferences " + name + ": " + app.getSharedPreferences(name, 0).getAll());
        }
        String pushId = AppPreferences.getPushId(app);
        ApiServer.Device device = server.device(pushId);
        if (device != null) {
            StringBuilder sb = new StringBuilder();
            for (Field field : ApiServer.Device.class.getFields()) {
                sb.append(field.getName()).append('=').append(field.get(device)).append(' ');
            }
            System.out.println("[app] API server's record of " + pushId + ": " + sb);
        }
    }

    /** Starts an activity, or a service, as `am start` / `am startservice` would. */
    private void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, info.activityInfo.name);
        }
        System.out.println("[app] start " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else {
            launch(intent);
        }
    }

    private void act(String action, Activity top) throws Exception {
        System.out.println("[app] user: " + action);
        String argument = action.substring(action.indexOf(' ') + 1);
        if (action.startsWith("start ")) {
            start(Intent.parseUri(argument, Intent.URI_INTENT_SCHEME));
        } else if (action.startsWith("navigate ") && top instanceof BaseActivity) {
            WebView webView = ((BaseActivity) top).webView;
            if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, argument)) {
                webView.loadUrl(argument);
            }
        } else if ((action.equals("allow") || action.equals("deny")) && top != null) {
            // the platform's permission dialog answers the screen's last request
            ShadowActivity.IntentForResult request;
            do {
                request = shadowOf(top).getNextStartedActivityForResult();
            } while (request != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
            if (request != null) {
                String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] results = new int[names.length];
                Arrays.fill(results, action.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (action.equals("allow")) {
                    shadowOf(top.getApplication()).grantPermissions(names);
                }
                shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            }
        } else if (action.startsWith("tap ")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), argument) : null;
            if (view == null && top != null) {
                view = find(top.getWindow().getDecorView(), argument);
            }
            if (view != null) {
                view.performClick();
            } else {
                System.out.println("[app] nothing to tap: " + argument);
            }
        }
    }

    private Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return null;
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        started.add(Robolectric.buildActivity(type, intent).setup().get());
    }

    private static View find(View view, String textOrId) {
        if (view.isShown() && ((view instanceof TextView && textOrId.contentEquals(((TextView) view).getText()))
                || (view.getId() > 0 && textOrId.equals(view.getResources().getResourceEntryName(view.getId()))))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "[" + text + "] ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static final String NOTIFICATION_SERVICE = android.content.Context.NOTIFICATION_SERVICE;
}

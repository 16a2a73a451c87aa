/*
 * Runs the app under Robolectric in one loop: start prepares the device and launches the first
 * intent, then each pass advances the main looper, moves activities the app started onto its own
 * stack, closes finished ones, runs scheduled jobs and prints what changed. launch and close drive
 * each activity's lifecycle through its ActivityController in Android's order, keep the Screen
 * stack and its flags in step, return results to callers and report the top through tasksChanged.
 * Permission and pick requests wait in fields until act, running one scripted action at a time,
 * answers them.
 */
package com.selmedor.autopush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import apiserver.ApiServer;
import app.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts the app in Robolectric the way Android would: the Application, then the launcher activity,
 * or, like `am start` / `am startservice`, the intent given as a URI in -Dapp.intent. It plays the
 * device (Device, DeviceWebView): the activity stack with its results, Play services running the
 * scheduled jobs, free storage, a browser, the media store. -Dapp.actions lists what a user does,
 * 2 s apart, separated by "|": "start URI" (as -Dapp.intent), "navigate URL" (the top screen's page
 * navigates to URL), "open URL" (its page calls window.open(URL)), "tap TEXT" (a tap on the view of
 * a shown dialog or the top screen with that text or id name), "back" (the back key), "allow" or
 * "deny" (the answer to the permission asked for), "pick FILE" (the camera, album or file picker
 * answers with that file). -Dapp.keepData=true keeps the stored preferences from one run to the
 * next. It prints what a user would see: activities, dialogs, toasts, pages, the script run in
 * them, notifications, and at the end the stored preferences and the API server's record of this
 * device. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.ChooserResult.class})
public class AppStart {
    // Preference files printed at the end and carried between runs by saveData and restoreData; a
    // file not named here is neither printed nor kept.
    private static final String[] DATA = {"default_pref", "push_info", "login_info", "show_permission_guide"};
    private static final File KEPT = new File("target/app-data.ser");
    private final Application app = RuntimeEnvironment.getApplication();
    // Every activity launched, never removed, so the final report lists finished ones too; the
    // loop asks only the first one's shadow for activities started since the last pass.
    private final List<Activity> started = new ArrayList<>();
    /** The activity stack, bottom first. */
    private final List<Screen> stack = new ArrayList<>();
    // Set by started for a permission request and cleared by allow or deny; a second request
    // before the answer replaces the first.
    private Activity permissionScreen;
    private IntentForResult permissionRequest;
    // The caller and request of the last start outside this package with a request code of 0 or
    // more, answered and cleared by a pick action.
    private Activity pickScreen;
    private IntentForResult pickRequest;

    /** An activity on the stack, with the screen that started it and its request. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * The top screen when this one launched; close returns the result to it only while it is
         * still on the stack.
         */
        final Screen caller;
        final IntentForResult request;
        /**
         * These record which lifecycle calls this class has made, so pause, stop, restart and
         * resume are each sent only when the state calls for it.
         */
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, IntentForResult request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(System.getProperty("api.minVersion", "0.0.0"));
        boolean keepData = Boolean.getBoolean("app.keepData");
        // Kept preferences are written back before anything starts, so the first screen already
        // reads them.
        if (keepData && KEPT.exists()) {
            restoreData();
        }
        // The device is prepared before the first intent, so it is in place whenever the app first
        // uses storage, jobs, browser links or the media store.
        Device.freeStorage();
        Device.playServices();
        Device.install("com.android.browser", "http");
        Device.install("com.android.browser", "https");
        Device.mediaStore();
        String uri = System.getProperty("app.intent", "");
        Intent intent;
        if (uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        }
        start(intent);
        LinkedList<String> actions = new LinkedList<>();
        // Each entry is trimmed and empty ones are dropped, so an unset property gives no actions
        // and "back| |tap OK" gives two.
        for (String action : System.getProperty("app.actions", "").split("\\|")) {
            if (!action.trim().isEmpty()) {
                actions.add(action.trim());
            }
        }
        String lastToast = null;
        Dialog lastDialog = null;
        Map<View, String> scripts = new IdentityHashMap<>();
        String lastPage = null;
        int scans = 0;
        Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
        long next = System.currentTimeMillis() + 2000;
        // The run lasts -Dapp.seconds, 8 by default, plus 2 s per action: with three actions the
        // loop ends after 8 + 6 = 14 s of real time.
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 8) * 1000 + actions.size() * 2000L;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper 200 ms of simulated time, then sleeps 50 ms of real
            // time, so work on other threads can post results between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            IntentForResult request;
            // Drains every start recorded since the last pass, handing each to started in order.
            while (!started.isEmpty() && (request = shadowOf(started.get(0)).getNextStartedActivityForResult()) != null) {
                started(request);
            }
            // Walks down from the top, so removing a finished screen never shifts an index still
            // to be checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().isFinishing()) {
                    close(stack.get(i));
                }
            }
            // Pending jobs are read again on each pass, so a job scheduled while the app runs is
            // handed to Device on the next pass.
            for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                Device.runScheduledJob(job);
            }
            String toast = ShadowToast.getTextOfLatestToast();
            // Only a text that differs from the last printed toast is printed, so the same toast
            // shown twice in a row prints once.
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("[app] toast: " + toast);
                lastToast = toast;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog prints once, when first seen showing; one that opens and closes between
            // passes is never printed.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                System.out.println("[app] dialog: " + texts(dialog.getWindow().getDecorView()));
                lastDialog = dialog;
            }
            Activity top = top() == null ? null : top().activity();
            if (top instanceof BaseActivity && ((BaseActivity) top).webView != null) {
                String page = ((BaseActivity) top).webView.getUrl();
                if (page != null && !page.equals(lastPage)) {
                    System.out.println("[app] page: " + page);
                    lastPage = page;
                }
                String script = shadowOf(((BaseActivity) top).webView).getLastEvaluatedJavascript();
                // put returns the script last seen for this WebView, keyed by the view's identity,
                // so a script prints only when it differs from that one.
                if (script != null && !script.equals(scripts.put(((BaseActivity) top).webView, script))) {
                    System.out.println("[app] page script run: " + script);
                }
            }
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notified.add(n)) {
                    System.out.println("[app] notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                            + shadowOf(n.contentIntent).getSavedIntent().getExtras());
                }
            }
            // scans counts the entries already printed, so each pass prints only files added to
            // the scanned list since.
            for (; scans < Device.MediaStoreProvider.scanned.size(); scans++) {
                System.out.println("[app] media store: " + Device.MediaStoreProvider.scanned.get(scans));
            }
            // At most one action runs per pass, and the next waits at least 2 s from when this one
            // ran.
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
            System.out.println("[app] on top: " + top().activity().getClass().getName());
        }
        for (String name : DATA) {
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
        if (keepData) {
            saveData();
        }
    }

    /** Starts an activity, or a service, as `am start` / `am startservice` would. */
    private void start(Intent intent) throws Exception {
        // As with am start, an intent without a component is resolved to an activity;
        // resolveActivity finds no services, so starting a service needs an explicit component.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, info.activityInfo.name);
        }
        System.out.println("[app] start " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(type)) {
            // The service gets onCreate and one start command with flags 0 and start id 1 and is
            // not tracked after that, so nothing here stops or destroys it.
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else {
            launch(intent, null, null);
        }
    }

    /** An activity the app started: a permission request, one of its own screens, or another app. */
    private void started(IntentForResult request) throws Exception {
        Intent intent = request.intent;
        Activity caller = top() == null ? null : top().activity();
        // A permission request opens nothing: it prints what is asked and waits for allow or deny.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            System.out.println("[app] asks for " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            permissionScreen = caller;
            permissionRequest = request;
            return;
        }
        System.out.println("[app] started " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        // An activity outside this package, or an intent with no component, is only printed and,
        // with a request code of 0 or more, kept for a pick action.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            launch(intent, top(), request);
        } else if (request.requestCode >= 0) {
            pickScreen = caller;
            pickRequest = request;
        }
    }

    /**
     * Starting an activity pauses and stops the one under it; a singleTop activity on top, or under
     * a CLEAR_TOP start, gets the intent instead, the activities above it closed.
     */
    private void launch(Intent intent, Screen caller, IntentForResult request) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int at = stack.size() - 1;
        while (at >= 0 && stack.get(at).activity().getClass() != type) {
            at--;
        }
        boolean singleTop = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // The instance is reused only if it is on top or under a CLEAR_TOP start: with A, B, C and
        // a CLEAR_TOP start of singleTop B, C is finished and closed and B gets the intent.
        // Without singleTop a new instance is pushed even with CLEAR_TOP.
        if (at >= 0 && singleTop && (at == stack.size() - 1 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (stack.size() > at + 1) {
                top().activity().finish();
                close(top());
            }
            top().controller.newIntent(intent);
            return;
        }
        Screen under = top();
        // This follows Android's order: the old top pauses, setup creates, starts and resumes the
        // new activity, and only then does the old top stop.
        if (under != null && under.resumed) {
            under.controller.pause();
            under.resumed = false;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller.get());
        stack.add(new Screen(controller, caller, request));
        if (under != null && !under.stopped) {
            under.controller.stop();
            under.stopped = true;
        }
        tasksChanged();
    }

    /** A finished activity leaves the stack: the one under it restarts, gets its result and resumes. */
    private void close(Screen screen) {
        // Only closing the top screen wakes the one under it; closing one from the middle leaves
        // the others as they are.
        boolean wasTop = screen == top();
        stack.remove(screen);
        // pause is sent only to a screen still resumed, so one already paused by a later launch is
        // not paused again.
        if (screen.resumed) {
            screen.controller.pause();
        }
        Screen under = wasTop ? top() : null;
        if (under != null && under.stopped) {
            under.controller.restart();
            under.stopped = false;
        }
        // A result goes back only for a request code of 0 or more and to a caller still on the
        // stack. It arrives after the caller restarts and before it resumes, since Android calls
        // onActivityResult before onResume.
        if (screen.request != null && screen.request.requestCode >= 0 && stack.contains(screen.caller)) {
            shadowOf(screen.caller.activity()).receiveResult(screen.request.intent,
                    shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
        }
        if (under != null && !under.resumed) {
            under.controller.resume();
            under.resumed = true;
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        System.out.println("[app] " + screen.activity().getClass().getSimpleName() + " closed");
        tasksChanged();
    }

    /** Android's task list names the activity on top. */
    private void tasksChanged() {
        // ActivityManager is given one task topped by the stack's top, or none when the stack is
        // empty, so running-task queries see the current top.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (top() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top().activity().getComponentName();
            tasks.add(task);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void act(String action, Activity top) throws Exception {
        System.out.println("[app] user: " + action);
        // argument is whatever follows the first space; back has no space, so indexOf gives -1 and
        // argument is the whole action.
        String argument = action.substring(action.indexOf(' ') + 1);
        if (action.startsWith("start ")) {
            start(Intent.parseUri(argument, Intent.URI_INTENT_SCHEME));
        } else if (action.startsWith("navigate ") && top instanceof BaseActivity) {
            DeviceWebView.navigate(((BaseActivity) top).webView, argument);
        } else if (action.startsWith("open ") && top instanceof BaseActivity) {
            DeviceWebView.open(((BaseActivity) top).webView, argument);
        } else if (action.equals("back") && top != null) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (action.startsWith("pick ") && pickRequest != null) {
            // The file's bytes answer the held request, which is then cleared, so a second pick
            // does nothing until the app starts another picker.
            Device.pick(pickScreen, pickRequest, Files.readAllBytes(Path.of(argument)));
            pickRequest = null;
        } else if ((action.equals("allow") || action.equals("deny")) && permissionRequest != null) {
            // the platform's permission dialog answers the screen's last request
            String[] names = permissionRequest.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // Every permission asked for gets the same answer; allow also grants them to the
            // application, so later permission checks pass.
            int[] results = new int[names.length];
            Arrays.fill(results, action.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (action.equals("allow")) {
                shadowOf(app).grantPermissions(names);
            }
            shadowOf(permissionScreen).receiveResult(permissionRequest.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            permissionRequest = null;
        } else if (action.startsWith("tap ")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is searched first, then the top screen: "tap OK" with a dialog open
            // taps the dialog's OK, not one behind it.
            View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), argument) : null;
            if (view == null && top != null) {
                view = find(top.getWindow().getDecorView(), argument);
            }
            if (view == null) {
                System.out.println("[app] nothing to tap: " + argument);
            } else if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        }
    }

    /** The device keeps the app's data: the stored preferences, saved as each run ends. */
    private void saveData() throws Exception {
        HashMap<String, HashMap<String, ?>> data = new HashMap<>();
        for (String name : DATA) {
            data.put(name, new HashMap<>(app.getSharedPreferences(name, 0).getAll()));
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(KEPT))) {
            out.writeObject(data);
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreData() throws Exception {
        Map<String, Map<String, Object>> data;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(KEPT))) {
            data = (Map<String, Map<String, Object>>) in.readObject();
        }
        for (Map.Entry<String, Map<String, Object>> file : data.entrySet()) {
            SharedPreferences.Editor editor = app.getSharedPreferences(file.getKey(), 0).edit();
            for (Map.Entry<String, Object> entry : file.getValue().entrySet()) {
                Object value = entry.getValue();
                // The stored value's class picks the typed put; anything else goes in as a String.
                if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(entry.getKey(), (Set<String>) value);
                } else {
                    editor.putString(entry.getKey(), (String) value);
                }
            }
            editor.commit();
        }
    }

    // Depth-first, parent before children, and the first match wins: a shown TextView, buttons
    // included, whose text equals the argument, or a shown view whose id's entry name does.
    // getId() > 0 skips views without an id.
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

    // Joins the texts of shown TextViews in tree order, each as "[text] " with empty ones left
    // out, so a dialog with title Hi and button OK gives "[Hi] [OK] ".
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
}

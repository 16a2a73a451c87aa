package com.selmedor.autopush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric the way Android would: the Application, then the launcher activity,
 * or, like `am start`, the intent given as a URI in -Dapp.intent. Activities that the app starts are
 * started in turn. It prints what a user would see: the activity on top, dialogs, toasts and the
 * address each WebView was asked to load. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final List<Activity> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        ApiServer.start(System.getProperty("api.minVersion", "0.0.0"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("app.intent", "");
        Intent intent;
        if (uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        }
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, info.activityInfo.name);
        }
        System.out.println("[app] start " + intent);
        launch(intent);
        String lastToast = null;
        Dialog lastDialog = null;
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            Intent next;
            while ((next = shadowOf((android.app.Application) app).getNextStartedActivity()) != null) {
                System.out.println("[app] started " + next);
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    launch(next);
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
        }
        for (Activity activity : started) {
            String state = activity.isFinishing() ? "finished" : "running";
            System.out.println("[app] " + activity.getClass().getSimpleName() + ": " + state);
            if (activity instanceof BaseActivity && ((BaseActivity) activity).webView != null) {
                System.out.println("[app]   WebView asked to load: "
                        + shadowOf(((BaseActivity) activity).webView).getLastLoadedUrl());
            }
        }
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                System.out.println("[app] on top: " + started.get(i).getClass().getName());
                break;
            }
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        started.add(Robolectric.buildActivity(type, intent).setup().get());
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
}

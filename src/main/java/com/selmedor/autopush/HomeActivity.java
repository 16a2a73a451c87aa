/*
 * Runs the app's main screen. It shows a splash layout, restores saved login cookies into the
 * WebView, starts push registration, loads the mobile home page and routes any incoming intent
 * (deep links, push taps, login requests, reload) either to a page load or to the login screen.
 * The splash ends through splashHandler: a delayed message, or a registration-complete broadcast
 * that reschedules it to 1500 ms, whichever comes first. The first message hides the splash and
 * runs the notification-permission and push-consent steps. onNewIntent reuses the same intent
 * routing and can also show the stored push agreement date.
 */
package com.selmedor.autopush;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmedor.autopush.push.FirebaseRegistrationJobIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tnkfactory.ad.TnkSession;

import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.util.AppUtil;
import app.util.LogHelper;

import app.response.AppUpdateResponse;
import app.response.Response;

import ui.dialog.AgreeDialog;
import dialog.ConfirmDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

public class HomeActivity extends BaseActivity {


    /**
     * Only the SUCCESS code counts as available; any other result, including ones the user could
     * resolve, yields false. On false, initPushAndLoad skips registration and uses the shorter
     * splash wait.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Routes a VIEW intent by the host of its data. Host login opens LoginActivity with request
     * code 2000 and returns at once, skipping everything below. Host deepLink schedules a delayed
     * load of the url query parameter and then falls through to the extra checks. The extras are
     * tested in order: loginFor, then an http url, then reload. Last, push settings are turned off
     * on the server when the login flag is off but a member seq and push id are still stored.
     */
    private void handleIncomingIntent(Intent intent) {
        Uri data;
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && "login".equals((data = intent.getData()).getHost())) {
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("type", "login");
            i.putExtra("url", "https://login.carsite.example/mobile/mobile_member_login.php");
            startActivityForResult(i, 2000);
            return;
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())
                && "deepLink".equals((data = intent.getData()).getHost())) {
            try {
                String url = data.getQueryParameter("url");
                if (url != null && url.length() > 0) {
                    try {
                        // The query value is decoded once more as EUC-KR. If that charset is
                        // unsupported, the exception is printed and the undecoded value is used.
                        url = URLDecoder.decode(url, "euc-kr");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    final String targetUrl = url;
                    // The first deep link waits 1800 ms and later ones wait 1000 ms, because
                    // deepLinkDelayed is set after the first. On launch, loadHomePage starts the
                    // home page load just before this, so the target load comes after it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // A home-page target, with or without the trailing slash, reloads only
                            // when the WebView is showing a different page, so a home page already
                            // on screen is not reloaded. Any other target loads only if
                            // AppUtil.isServiceUrl accepts it.
                            if (targetUrl.equals("https://m.carsite.example") || targetUrl.equals("https://m.carsite.example/")) {
                                if (!webView.getUrl().equals("https://m.carsite.example") && !webView.getUrl().equals("https://m.carsite.example/")) {
                                    loadPage("https://m.carsite.example/");
                                }

                            } else if (AppUtil.isServiceUrl(targetUrl)) {
                                loadPage(targetUrl);
                            }
                        }
                    }, deepLinkDelayed ? 1000 : 1800);
                    if (!deepLinkDelayed)
                        deepLinkDelayed = true;
                }
            } catch (Exception ex) {
                ex.toString();
            }

        }

        // Builds a login intent whose return URL is the home page, but only the value setting
        // starts it, with request code 3000. Any other loginFor value does nothing.
        if (intent.hasExtra("loginFor")) {
            LogHelper.logMessage("DEV", "HOME>divisionPush>Extra=loginFor");
            String loginFor = intent.getStringExtra("loginFor");
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("type", "login");
            i.putExtra("url", "https://login.carsite.example/mobile/NewLoginForm.php?sReturnUrl=https%3A%2F%2Fm.carsite.example%2F");

            if (loginFor.equals("setting")) {
                LogHelper.logMessage("DEV", "HOME>divisionPush>Extra=loginFor>REQUEST_LOGIN_SETTING");
                startActivityForResult(i, 3000);
            }

        } else if (intent.hasExtra("url") && intent.getStringExtra("url").startsWith("http")) {
            LogHelper.logMessage("DEV", "HOME>divisionPush>url>" + intent.getStringExtra("url"));
            // For an intent marked from gcm, notification id 2450 is cancelled before the URL is
            // handled.
            if (intent.hasExtra("from")
                    && "gcm".equals(intent.getStringExtra("from"))) {
                intent.getExtras().getString("msgTag");
                String mode = intent.getExtras().getString("mode");
                intent.getExtras().getString("lCode");
                TextUtils.isEmpty(mode);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2450);
            }


            // URLs rejected by AppUtil.isServiceUrl are ignored.
            if (AppUtil.isServiceUrl(intent.getStringExtra("url"))) {
                loadPage(intent.getStringExtra("url"));
            }

        } else if (intent.hasExtra("reload")) {
            loadPage("https://m.carsite.example/");
        }


        // Applies when the login flag is off but a member seq and a push id are still stored. Two
        // push-config saves go out: type b at once and type n 500 ms later. Each one also clears
        // its local comment or message notification flag. This runs on every routed intent for as
        // long as that state holds.
        if (!AppPreferences.isLogin(HomeActivity.this)
                && !TextUtils.isEmpty(AppPreferences.getMemberSeq(HomeActivity.this))
                && !TextUtils.isEmpty(AppPreferences.getPushId(HomeActivity.this))) {

            NetworkManager.getInstance().requestPushConfigSave(HomeActivity.this, AppPreferences.getMemberSeq(HomeActivity.this), AppPreferences.getPushId(HomeActivity.this), "b", null, null);
            AppPreferences.setPushCommentNoti(HomeActivity.this, false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NetworkManager.getInstance().requestPushConfigSave(HomeActivity.this, AppPreferences.getMemberSeq(HomeActivity.this), AppPreferences.getPushId(HomeActivity.this), "n", null, null);
                    AppPreferences.setPushMessageNoti(HomeActivity.this, false);
                }
            }, 500);


        }

    }

    /**
     * Looks up the platform dimen navigation_bar_height by name. getIdentifier returns 0 when no
     * such resource exists, and the method then reports 0 px.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();

        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }


    private static final String tag = HomeActivity.class.getSimpleName();

    /**
     * Copied from the stored permission-guide flag when the splash ends; false means the guide
     * dialog still has to be shown.
     */
    private boolean permissionPrompted = false;
    private RelativeLayout introLayout = null;
    /**
     * Set by the first splash message, so later messages from the timer or the registration
     * broadcast are ignored.
     */
    private boolean timeoutReached = false;
    private ImageView introIcon = null;
    private ImageView introLogo = null;
    /**
     * Stays false until the first deep link is scheduled; it selects the 1800 ms or the 1000 ms
     * delay.
     */
    private boolean deepLinkDelayed = false;
    /**
     * Set in onDestroy and read by the registration receiver.
     */
    private boolean destroyed;

    /**
     * Switches the base layout to home mode with navigation hidden and stores the push id in the
     * dasysMobileInfo cookie on the mobile host. It then loads the home page and only after that
     * routes the launch intent, so any target taken from that intent is loaded after the home page
     * request.
     */
    private void loadHomePage() {

        setupByScreenType(ScreenType.HOME);

        setNaviShown(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("m.carsite.example", "dasysMobileInfo=" + AppPreferences.getPushId(this));
        // Logs only whether a cookie is now present for the host, never its value.
        LogHelper.logEvent("debug cookie=" + (CookieManager.getInstance().getCookie("m.carsite.example") != null));
        loadPage("https://m.carsite.example/");
        handleIncomingIntent(getIntent());

    }

    /**
     * Ends the splash once: it hides the intro layout and then, unless the activity is finishing,
     * shows the permission guide while its stored flag is unset, or goes straight to the push
     * consent dialog. Confirming the guide stores the flag and asks for notification permission
     * with request code 301. If AppUtil reports the permission as granted, the consent dialog
     * follows at once; otherwise onRequestPermissionsResult continues the flow.
     */
    Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (!timeoutReached) {
                timeoutReached = true;

                introLayout.setVisibility(View.GONE);
                permissionPrompted = AppPreferences.getShowPermissionGuide(HomeActivity.this);
                if (!isFinishing()) {
                    if (!permissionPrompted) {
                        final ConfirmDialog dialog = new ConfirmDialog(HomeActivity.this);
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppPreferences.setShowPermissionGuide(HomeActivity.this, true);
                                dialog.dismiss();
                                boolean permitted = AppUtil.requestNotificationPermission(HomeActivity.this, 301);
                                if (permitted) {
                                    showPushAgreeDialog();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        showPushAgreeDialog();
                    }
                }
            }
        }
    };

    /**
     * Enqueues Firebase registration only when Play services are usable and then allows 5000 ms
     * before the splash ends. Without Play services the splash ends after 1500 ms. The home page
     * starts loading right away in both cases, independent of the splash timer.
     */
    private void initPushAndLoad() {


        if (isPlayServicesAvailable()) {
            Intent intent = new Intent(this, FirebaseRegistrationJobIntentService.class);
            FirebaseRegistrationJobIntentService.enqueue(this, intent);
            splashHandler.sendEmptyMessageDelayed(0, 5000);
        } else {
            splashHandler.sendEmptyMessageDelayed(0, 1500);
        }

        loadHomePage();

    }

    /**
     * Holds the instance last obtained from AgreeDialog.getInstance.
     */
    private AgreeDialog pushAgreeDialog;

    /**
     * Does nothing once the push first-set flag is stored. Both answers store that flag and the
     * confirm flag. Agree sets push type 1 and reports W; disagree sets type 0 and reports w. The
     * device-set request is sent, and init is marked as sent, only when a non-empty push id
     * already exists. The dialog cannot be cancelled, so one of the two answers is required.
     */
    private void showPushAgreeDialog() {
        if (!AppPreferences.getPushFirstSet(this)) {
            pushAgreeDialog = AgreeDialog.getInstance();
            if (!pushAgreeDialog.isVisible()) {
                pushAgreeDialog.setCancelable(false);
                pushAgreeDialog.setListener(new AgreeDialog.AgreeListener() {
                    @Override
                    public void onAgree() {
                        AppPreferences.setPushFirstSet(HomeActivity.this, true);
                        AppPreferences.setPushConfirmN(HomeActivity.this, true);
                        AppPreferences.setPushType(HomeActivity.this, 1);
                        String registrationId = AppPreferences.getPushId(HomeActivity.this);
                        if (registrationId != null && !registrationId.equals("")) {
                            AppPreferences.setPushInitSended(HomeActivity.this, true);
                            NetworkManager.getInstance().requestPushDeviceSet(HomeActivity.this, registrationId, "W");
                        }
                    }

                    @Override
                    public void onNotAgree() {
                        AppPreferences.setPushFirstSet(HomeActivity.this, true);
                        AppPreferences.setPushConfirmN(HomeActivity.this, true);
                        AppPreferences.setPushType(HomeActivity.this, 0);
                        String registrationId = AppPreferences.getPushId(HomeActivity.this);
                        if (registrationId != null && !registrationId.equals("")) {
                            AppPreferences.setPushInitSended(HomeActivity.this, true);
                            NetworkManager.getInstance().requestPushDeviceSet(HomeActivity.this, registrationId, "w");
                        }
                    }
                });

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The commit allows state loss because this can run from a handler message or a
                // permission callback after state may have been saved; in that case the add may be
                // dropped on restore.
                ft.add(pushAgreeDialog, "push_agree").commitAllowingStateLoss();
            }
        }
    }


    /**
     * Always false: this screen claims no URL for itself.
     */
    @Override
    protected boolean shouldHandleUrl(WebView view, String url) {
        return false;
    }

    /**
     * Each time a page starts loading, navigation is hidden for URLs that isHomeUrl accepts and
     * shown for every other page.
     */
    @Override
    protected void onPageLoading(WebView view, String url, Bitmap favicon) {


        if (isHomeUrl(url)) {
            setNaviShown(false);
        } else {
            setNaviShown(true);
        }

    }


    /**
     * Looks up the platform bool config_showNavigationBar by name. A missing resource (id 0)
     * counts as no navigation bar.
     */
    public boolean hasNavigationBar() {
        int id =
                getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0
                && getResources().getBoolean(id);
    }


    @Override
    protected void onPageLoaded(WebView view, String url) {

    }

    @Override
    protected void onPushReceived(Context context, Intent intent) {

    }

    /**
     * Acts only when this activity is on top. It requests the app update check with the push id,
     * but the result's push flag is only logged, and failures and timeouts are ignored.
     */
    @Override
    protected void onAgreementChecked() {

        if (isTopActivity(HomeActivity.class.getName())) {

            String pushRegId = AppPreferences.getPushId(this);
            NetworkManager.getInstance().requestAppUpdateCheck(getApplicationContext(), pushRegId, new NetworkManager.ResponseListener() {
                @Override
                public void onSuccess(int code, Response response) {
                    AppUpdateResponse result = (AppUpdateResponse) response;

                    if ("Y".equals(result.getResultPush())) {
                        LogHelper.logMessage("result.getResultPush()", "Y");


                    } else {
                        LogHelper.logMessage("result.getResultPush()", "N");


                    }
                }

                @Override
                public void onFailure(int code, Response response) {

                }

                @Override
                public void onTimeout(int code) {
                }


            });
        }
    }

    private BroadcastReceiver registrationReceiver;
    /**
     * Public static reference, set to each new instance in onCreate.
     */
    public static Context homeContext;

    /**
     * Builds and sizes the splash, announces checkagree, restores cookies, creates the
     * registration receiver, and finally starts registration and page loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogHelper.logMessage("HomeActivity", ":::::: onCreate");
        super.onCreate(savedInstanceState);

        homeContext = this;

        DisplayMetrics dis = getResources().getDisplayMetrics();

        int width = dis.widthPixels;
        int height = dis.heightPixels;

        LogHelper.logMessage("HomeActivity", "width : " + width + " height : " + height);

        setContentView(R.layout.new_intro_layout);

        introLayout = (RelativeLayout) findViewById(R.id.introLayout);
        introIcon = (ImageView) findViewById(R.id.intro_icon);
        introLogo = (ImageView) findViewById(R.id.intro_logo);

        RelativeLayout.LayoutParams introIconLayParam = (RelativeLayout.LayoutParams) introIcon.getLayoutParams();
        // The icon's top margin is 28% of the screen height; for example, a 1920 px screen gives
        // (int) 537.6 = 537 px.
        introIconLayParam.topMargin = (int) ((double) height * 0.28);

        RelativeLayout.LayoutParams introLogoLayParam = (RelativeLayout.LayoutParams) introLogo.getLayoutParams();

        // The logo's bottom margin is 5% of the screen height, plus the bar height when the
        // platform reports a navigation bar. For example, 1920 px with a 126 px bar gives 96 + 126
        // = 222 px.
        if (hasNavigationBar()) {
            introLogoLayParam.bottomMargin = (int) ((double) height * 0.050) + getNavigationBarHeight();
        } else {
            introLogoLayParam.bottomMargin = (int) ((double) height * 0.050);
        }

        String gcmRegistrationId = AppPreferences.getPushId(this);


        // Goes through the application context's local broadcast manager, so only in-process
        // receivers of the checkagree action see it.
        Intent home_complete = new Intent("com.selmedor.autopush.checkagree");
        LocalBroadcastManager.getInstance(AutoApp.appContext).sendBroadcast(home_complete);
        LogHelper.logEvent("GCM>Home>regId=" + gcmRegistrationId);

        // restore the saved login cookies into the WebView
        boolean isCompat = false;
        // Cookies are restored only for a stored login that has a cookie map and auto-login
        // enabled. Partner cookies go to the shared parent domain and are removed from the main
        // map; recentSearch is skipped. With a partner map, the remaining keys go to the mobile
        // host. With no partner map (isCompat), five named keys go to the mobile host and the rest
        // go to the parent domain.
        try {
            if (AppPreferences.isLogin(this)) {
                HashMap map = AppPreferences.getCookieMap(this);
                if (map != null) {

                    if (AppPreferences.getAutoLogin(this)) {
                        CookieManager cookieManager = null;
                        try {
                            cookieManager = CookieManager.getInstance();
                            LogHelper.logMessage("DEV", "----------- site cookie -------------");
                            HashMap siteCookieMap = AppPreferences.getPartnerCookies(this);
                            if (siteCookieMap != null) {
                                Iterator<String> keyset = siteCookieMap.keySet().iterator();
                                while (keyset.hasNext()) {
                                    String key = keyset.next();

                                    LogHelper.logMessage("DEV", key);
                                    cookieManager.setCookie(".carsite.example", key + "=" + siteCookieMap.get(key));
                                    map.remove(key);
                                }
                            } else {
                                isCompat = true;
                            }

                            LogHelper.logMessage("DEV", "----------- site auto cookie -------------" + "iscompat=" + isCompat);
                            Iterator<String> keyset = map.keySet().iterator();
                            while (keyset.hasNext()) {
                                String key = keyset.next();

                                LogHelper.logMessage("DEV", key);

                                if(key.equals("recentSearch")) {
                                    continue;
                                }
                                if (isCompat) {
                                    if (key.equals("dasysMlevel") ||
                                            key.equals("dasysMnote") ||
                                            key.equals("loginDFType") ||
                                            key.equals("dasysMkd") ||
                                            key.equals("dasysMobileInfo")) {
                                        cookieManager.setCookie("m.carsite.example", key + "=" + map.get(key));
                                        continue;
                                    } else {
                                        cookieManager.setCookie(".carsite.example", key + "=" + map.get(key));
                                    }
                                } else {
                                    cookieManager.setCookie("m.carsite.example", key + "=" + map.get(key));

                                }

                            }
                            LogHelper.logMessage("DEV", "--------------------------------");

                        } catch (Exception e) {

                        }
                        // Reached whenever auto-login restoration ran, even if it threw, so the
                        // stored cookie strings are kept below.
                        isCompat = true;

                    }
                }
            }
        } catch (Exception e) {

        }

        // isCompat stays false when the user is not logged in, the map is null, auto-login is off,
        // or the outer block threw. In those cases both stored cookie strings are reset to empty.
        if(!isCompat) {
            AppPreferences.setCookie(this, "");
            AppPreferences.setPartnerCookie(this, "");
        }

        // On a registration-complete broadcast, the pending splash message is cancelled and a new
        // one is scheduled 1500 ms out. A registration that finishes early therefore cuts the 5000
        // ms wait short.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFinishing() || !destroyed) {
                    splashHandler.removeMessages(0);
                    splashHandler.sendEmptyMessageDelayed(0, 1500);
                }
            }
        };

        initPushAndLoad();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Dropping every pending splash message keeps handleMessage from touching views or showing
        // dialogs after destruction.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called when this activity already exists, as with the single-top launch from IntroActivity.
     * The new intent is routed the same way as on launch, and then the update check is requested
     * again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
        final String url = intent.getStringExtra("url");

        String pushRegId = AppPreferences.getPushId(this);
        NetworkManager.getInstance().requestAppUpdateCheck(getApplicationContext(), pushRegId, new NetworkManager.ResponseListener() {
            @Override
            public void onSuccess(int code, Response response) {

                AppUpdateResponse result = (AppUpdateResponse) response;

                // Only the url value checkPushAllow, together with an agreement date other than
                // 0000-00-00, shows the date. It is formatted into the message string, rendered as
                // HTML, and shown in a dialog that cannot be cancelled.
                if (url != null && "checkPushAllow".equals(url)) {
                    String agreeDate = result.getAgreeDate();

                    if (agreeDate != null && !agreeDate.equals("0000-00-00")) {

                        String confirmMsg = getString(R.string.push_agree_info_message, agreeDate);

                        TextView textView = (TextView) View.inflate(HomeActivity.this, R.layout.text_view, null);
                        textView.setText(Html.fromHtml(confirmMsg));
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setView(textView);
                        builder.setTitle(getString(R.string.push_agree_info_title));
                        builder.setPositiveButton(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }

            }

            @Override
            public void onFailure(int code, Response response) {

            }

            @Override
            public void onTimeout(int code) {

            }
        });
    }

    @Override
    protected void onPause() {

        // Unregistered here and registered again in onResume, so the splash is rescheduled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                registrationReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 301 comes from the permission guide in splashHandler. A grant moves on to
        // the consent dialog. A denial or an empty result stores the first-set flag, so
        // showPushAgreeDialog never offers consent afterwards.
        if (requestCode == 301) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPushAgreeDialog();
            } else {
                AppPreferences.setPushFirstSet(this, true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver must be registered before any registration-complete broadcast can shorten
        // the splash.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("gcmRegistrationComplete"));
        com.facebook.n_2.h(getApplicationContext(), getString(R.string.app_id));


        // A stored Y triggers a single reload; the flag is reset to empty so later resumes do not
        // reload again.
        if (!TextUtils.isEmpty(AppPreferences.getReloadFlag(this))
                && AppPreferences.getReloadFlag(this).equals("Y")) {
            reloadPage();
            AppPreferences.setReloadFlag(this, "");
        }


    }

    @Override
    protected void onStart() {
        TnkSession.applicationStarted(this);
        super.onStart();
    }
}

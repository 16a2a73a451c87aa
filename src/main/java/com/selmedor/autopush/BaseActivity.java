/*
 * Hosts the site's pages in a WebView and turns page navigation into app behaviour. Depending on
 * the URL, that means running app actions, tracking login and logout, uploading images from the
 * camera or album, showing full-screen video, and answering geolocation and file-chooser requests.
 * The constructor builds the message handler, the WebViewClient and the WebChromeClient. onCreate
 * installs the base layout and the broadcast receivers. A subclass then calls setupByScreenType,
 * which inflates the WebView layout, binds the views and attaches both clients. Every navigation
 * goes through shouldOverrideUrlLoading, which first offers the URL to handleUrlScheme and then
 * applies the login, logout, new-window and external-link rules. The integer request codes passed
 * to startActivityForResult and to the permission requests are the same ones matched in
 * onActivityResult and onRequestPermissionsResult, and the camera, callback and capture fields
 * carry state between those calls.
 */
package com.selmedor.autopush;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmedor.autopush.view.CSWebViewLayout;

import ui.dialog.OneButtonDialog;
import ui.dialog.TwoButtonDialog;
import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.response.Response;
import app.response.UploadResponse;
import slidepanel.AbstractSlidePanel;
import slidepanel.SlideWebPanel;
import app.util.AppUtil;
import app.util.CookieUtil;
import app.util.CryptoUtil;
import app.util.LinkHandler;
import app.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract base for every web screen. Subclasses provide the five hooks declared further down. The
 * size-change listener it implements reports the soft keyboard, which hides and restores the
 * navigation bar.
 */
public abstract class BaseActivity extends AppCompatActivity implements CSWebViewLayout.OnSizeChangedListener {

    /**
     * App-scheme prefixes, each matched with startsWith in handleUrlScheme. They are assigned once
     * in the constructor, and the order of checks in handleUrlScheme decides which branch handles
     * a URL.
     */
    public final String schemeRequestMarketId;
    public final String schemeOpenCamera;
    public final String schemeSetPush;
    public final String schemeScrollTop;
    public final String schemeMenuOpened;
    public final String schemeSetVisibleBadge;
    public final String schemeReadMetaHtml;
    public final String schemePutMetaInfo;
    public final String schemeNeedFloatingMenu;
    /**
     * Unlike the other prefixes, this one includes a query. Only close URLs that begin with
     * exactly this text reach the close branch; any other close URL falls through and
     * handleUrlScheme returns false for it.
     */
    public final String schemeClose;
    public final String schemeRouteCapturePage;
    public final String schemeSettings;
    public final String schemeLogout;
    /**
     * Evaluated once when the class is loaded: the shared Downloads directory path with an app
     * subfolder appended.
     */
    public static final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/CarsiteAuto";
    /**
     * Static, so the five-second double-back window in handleBackExit is shared by every instance
     * of this class and its subclasses.
     */
    static long lastBackPressTime = 0;
    /**
     * Set by onShowFileChooser. onActivityResult answers it for request 1001, with the picked
     * result or with null on cancel, and then clears it.
     */
    ValueCallback filePathCallback;
    protected LinearLayout bottomBar = null;
    protected ImageButton menuButton = null;
    /**
     * Only read here, for request 1000 in onActivityResult, which hands it the picked URI or null
     * and then clears it.
     */
    ValueCallback uploadMessage;
    FrameLayout frameLayout;
    private ViewGroup rootView;
    private final String tag;
    private View customView;
    private View stopButton;
    private View refreshButton;
    /**
     * Consumed by returnMetaHtml, which resets it to null in a finally block, so it is cleared
     * even if the callback throws.
     */
    private ValueCallback metaValueCallback;
    private View inflatedContentView;
    /**
     * Holds the whole routeCapturePage URL, so that when the storage permission result (request
     * 204) arrives, the pending capture can still be opened.
     */
    private String captureUrl = "";
    /**
     * geoCallback and geoOrigin are stored together so that the location permission result
     * (request 400) can answer the WebView prompt that started the request.
     */
    private GeolocationPermissions.Callback geoCallback;
    /**
     * Compared with the saved login state on every onResume; a difference triggers a reload. The
     * logout branch sets it to false.
     */
    private boolean curLogin = false;
    private RelativeLayout headerLayout = null;
    private FrameLayout frameHolder = null;
    private RelativeLayout naviLayout = null;
    private RelativeLayout bottomLayout = null;
    public WebView webView = null;
    private ImageButton refreshImageButton = null;
    private ProgressBar loadingBar = null;
    /**
     * cameraUri, cameraFile and cameraIntent are filled when the user picks the camera. The intent
     * is launched again after permission request 200, and the file is uploaded when result 1002
     * arrives.
     */
    private Uri cameraUri = null;
    private File cameraFile = null;
    private Intent cameraIntent = null;
    private AbstractSlidePanel naviController;

    /**
     * Taken from the openCamera scheme's type parameter. It is also written to preferences, and
     * uploadFile reads it back from there when this field is null.
     */
    protected String openCameraType;

    /**
     * Set to 0 by the file chooser and to 1 by the album choice.
     */
    private int pickerMode = -1;
    private boolean loginOk = false;

    private boolean onMainHost = true;
    /**
     * Mirrors the two WebView window settings changed in setMultiWindow. onCreateWindow and
     * onCloseWindow read it to decide whether to open a sub screen or destroy the closed window.
     */
    private boolean multiWindowEnabled = false;
    private String geoOrigin = "";
    /**
     * Created lazily by showLoading and reused after that; hideLoading does nothing while it is
     * still null.
     */
    private Dialog loadingDialog;
    /**
     * Kept so the handler can tell whether the chooser is already on screen, and so a denied
     * camera permission can dismiss it.
     */
    private AlertDialog cameraDialog;
    /**
     * Receives messages posted by handleUrlScheme: what 0 carries the camera type and opens the
     * camera/album chooser, and what 1 carries the push advertise flag.
     */
    protected Handler messageHandler;

    WebViewClient webViewClient;
    WebChromeClient chromeClient;
    boolean autoLogin = false;
    /**
     * Set by every JavaScript alert. The next login-page URL seen in HomeActivity then loads the
     * main page instead of opening LoginActivity. The flag is reset to false on that path,
     * whichever way it goes.
     */
    boolean pendingHomeLoad = false;

    /**
     * Registered in onCreate for the push action and unregistered in onDestroy. The logout branch
     * broadcasts the same action with an unread count of "0", so open screens receive that reset
     * here.
     */
    BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onPushReceived(context, intent);
        }
    };

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process reach
     * it.
     */
    private BroadcastReceiver checkAgreeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.selmedor.autopush.checkagree")) {
                onAgreementChecked();
            }
        }
    };

    /**
     * 생성자
     */
    public BaseActivity() {

        tag = BaseActivity.class.getSimpleName();

        // region URL_SCHEME
        /**
         *  마켓 구분키 요청 처리
         */
        this.schemeRequestMarketId = "auto://requestMarketId";

        /**
         *  카메라 실행 처리
         */
        this.schemeOpenCamera = "auto://openCamera";

        /**
         *  PUSH 수신처리 ( advertiseEnable : Y, N )
         */
        this.schemeSetPush = "auto://setPush";

        /**
         *  페이지 로딩 완료 후 스크롤 관련 동작
         */
        this.schemeScrollTop = "auto://scrollTop";

        /**
         * 왼쪽 메뉴 열림 여부 (opened)
         */
        this.schemeMenuOpened = "auto://menuOpened";

        /**
         * visible : true
         */
        this.schemeSetVisibleBadge = "auto://setVisibleBadge";

        /**
         * 메타 HTML 전달 처리
         */
        this.schemeReadMetaHtml = "auto://readMetaHtml";

        /**
         * SNS 공유를 위한 메타 정보 전달
         */
        this.schemePutMetaInfo = "auto://putMetaInfo";

        this.schemeNeedFloatingMenu = "auto://needFloatingMenu";

        /**
         * 닫기 처리
         */
        this.schemeClose = "auto://close?type=self";

        //region 캡처 페이지 라우터
        this.schemeRouteCapturePage = "auto://routeCapturePage";
        //endregion

        //region 설정 화면 라우터
        this.schemeSettings = "auto://settings";
        //endregion

        //region 로그아웃 처리
        this.schemeLogout = "auto://logout";
        //endregion

        //endregion

        //region Handler
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A nonzero what is treated as the push setting; zero runs the camera path below.
                int what = msg.what;
                if (what != 0) {
                    if (what == 1) {
                        boolean advertiseEnabled = "Y".equals(msg.obj);
                    }
                } else {
                    // Returning while the chooser is showing keeps a repeated openCamera call from
                    // stacking a second dialog.
                    if (cameraDialog != null && cameraDialog.isShowing()) {
                        return;
                    }

                    // Free space is computed as free blocks times block size, then divided by 1024
                    // twice to get whole megabytes. For example, 2000 free blocks of 4096 bytes
                    // give 8,192,000 bytes, which is 7 MB after integer division, so the toast
                    // appears and the chooser does not. The cast to long before multiplying keeps
                    // the product from overflowing int.
                    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    if ((long) statFs.getFreeBlocks() * statFs.getBlockSize() / 1024L / 1024L < 10L) {
                        Toast.makeText(BaseActivity.this, "저장 공간이 부족합니다.(10MB 이상)", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The type is stored both in the field and in preferences, so the upload path
                    // can recover it even if the field was lost.
                    openCameraType = (String) msg.obj;
                    AppPreferences.setOpenCameraType(BaseActivity.this, openCameraType);
                    LogHelper.logMessage("WebTrace", "openCameraType=" + openCameraType);

                    // The items come from a string array resource: index 0 starts a camera
                    // capture, index 1 opens the album, and any other index does nothing.
                    cameraDialog = new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(getString(R.string.app_name))
                            .setItems(getResources().getStringArray(R.array.array_camera_open), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // 카메라 촬영
                                        cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                                        // createTempFile adds its own unique digits between this
                                        // timestamp prefix and ".jpg", so two captures in the same
                                        // second still get different files.
                                        String fileName = "camera_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                        File file;
                                        // If the file cannot be created, the click returns before
                                        // any intent is started, so the camera never opens.
                                        try {
                                            file = File.createTempFile(fileName, ".jpg", storageDir);
                                            cameraFile = file;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        if (Build.VERSION.SDK_INT >= 24) {
                                            cameraUri = FileProvider.getUriForFile(BaseActivity.this, "com.selmedor.autopush.provider", file);
                                        } else {
                                            cameraUri = Uri.fromFile(file);
                                        }

                                        // "output" is the value of MediaStore.EXTRA_OUTPUT, so the
                                        // camera app writes the full-size image into cameraFile
                                        // rather than returning a thumbnail.
                                        cameraIntent.putExtra("output", cameraUri);
                                        // If the permission is already held, the capture starts
                                        // now with request 1002. Otherwise
                                        // onRequestPermissionsResult for request 200 launches the
                                        // same stored cameraIntent later.
                                        if (AppUtil.requestCameraPermission(BaseActivity.this, 200)) {
                                            startActivityForResult(cameraIntent, 1002);
                                        }
                                    } else if (which == 1) {
                                        // 앨범 선택
                                        pickerMode = 1;
                                        // The album result comes back as request 1003, where the
                                        // chosen content is copied into a cache file before it is
                                        // uploaded.
                                        Intent intent = new Intent();
                                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        intent.setType("image/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intent, 1003);
                                    }
                                }
                            })
                            .create();
                    cameraDialog.setCanceledOnTouchOutside(true);
                    cameraDialog.show();
                }
            }
        };
        //endregion

        //region WebViewClient
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                LogHelper.logMessage("WebTrace", ">>finish>" + url);

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }

                setLoadingState(false);

                onPageLoaded(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                LogHelper.logMessage("WebTrace", ">>start>" + url);

                // The host of the loading URL is compared with the main mobile host. Any other
                // host hides the left menu button and marks the page as off the main host.
                String host = Uri.parse(url).getHost();
                String mainHost = Uri.parse("https://mauto.carsite.example/").getHost();

                // The more (share) button is shown only for URLs that contain the site's domain.
                if (url.contains(".carsite.example")) {
                    ((ImageButton) naviLayout.findViewById(R.id.IB_navi_more)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageButton) naviLayout.findViewById(R.id.IB_navi_more)).setVisibility(View.GONE);
                }

                if (mainHost != null && !mainHost.equals(host)) {
                    setLeftMenuVisible(false);
                    setOnMainHost(false);
                } else {
                    setOnMainHost(true);
                }

                // Scrollbars are turned on for each page, even though configureWebView starts with
                // them off.
                webView.setVerticalScrollBarEnabled(true);
                super.onPageStarted(view, url, favicon);
                loadingBar.setVisibility(View.VISIBLE);
                onPageLoading(view, url, favicon);

                // On the auth host, only the listed flows allow pages to open new windows:
                // joining, member edit, ID and password search, adult, identity and age checks,
                // and SNS. Every other auth page turns windows off, and every non-auth page turns
                // them back on.
                if (url.startsWith("https://auth.carsite.example")) {
                    if (url.startsWith("https://auth.carsite.example/joinStep1") ||
                            url.startsWith("https://auth.carsite.example/modifyMember") ||
                            url.startsWith("https://auth.carsite.example/searchId") ||
                            url.startsWith("https://auth.carsite.example/searchPwd") ||
                            url.startsWith("https://auth.carsite.example/checkAdult") ||
                            url.startsWith("https://auth.carsite.example/checkOneself") ||
                            url.startsWith("https://auth.carsite.example/confirmAge") ||
                            url.startsWith("https://auth.carsite.example/confirmSnsAuthentication") ||
                            url.startsWith("https://auth.carsite.example/sns")) {
                        setMultiWindow(true);
                    } else {
                        setMultiWindow(false);
                    }
                } else {
                    setMultiWindow(true);
                }

                // The forward icon is kept in step with canGoForward. Failures here are only
                // printed, so they never block the page start.
                try {
                    if (hasForwardHistory() == false) {
                        disableForwardIcon();
                    } else {
                        enableForwardIcon();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // LoginActivity keeps its WebView visible on errors. Other screens hide the
                // WebView and show the refresh button; onProgressChanged will not bring the
                // WebView back while that button is visible.
                if (!(BaseActivity.this instanceof LoginActivity)) {
                    refreshImageButton.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            // Checks run in this order: app schemes, then the Facebook handoff, login success, the
            // http or LoginActivity branch, and finally external schemes. Returning true stops the
            // WebView from loading the URL itself. Any exception also returns true, so a failure
            // anywhere in this method cancels the navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogHelper.logMessage("WebTrace", "BaseActivity ::::: shouldOverrideUrlLoading :::::: " + url);
                LogHelper.logMessage("NaviTrace", BaseActivity.this.getClass().getName());

                if (!TextUtils.isEmpty(url)) {
                    // The app type is appended before parsing, so both handleUrlScheme and the
                    // external intent below see the extra parameter.
                    if (url.startsWith("https://auth.carsite.example/sns/appLogin?type=FACEBOOK")) {
                        url += "&appType=Auto";
                    }
                }

                // The Uri is parsed once here, from the possibly extended URL, and reused by every
                // branch below.
                Uri uri = Uri.parse(url);

                try {
                    // 결과와 관계없이 아래 처리를 계속 진행한다
                    handleUrlScheme(url);

                    // 페이스북 로그인은 외부 앱으로 연다
                    if (!TextUtils.isEmpty(url) && url.contains("sns/appLogin?type=FACEBOOK")) {
                        // The Facebook login URL is handed to a browsable external app as a new
                        // document. Execution does not return here, so the same URL is still
                        // routed through the checks that follow.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // LoginActivity skips this block. There the success URL falls into the next
                    // branch instead, because that branch admits any URL when running in
                    // LoginActivity.
                    if (url.startsWith("danawalogin://success") && !(BaseActivity.this instanceof LoginActivity))
                    {
                        // The success URL is honoured only when the page currently shown is a
                        // service URL; otherwise it is consumed and nothing else happens.
                        if (!AppUtil.isServiceUrl(view.getUrl())) {
                            return true;
                        }

                        LogHelper.logMessage("WebTrace", "login_success path uri=" + uri.toString());
                        // This flag is read in onRestart to decide whether to offer biometric
                        // login, and it is cleared there.
                        AppPreferences.setSucceedLoginBefore(BaseActivity.this, true);

                        String memberId = uri.getQueryParameter("memberID");
                        String memberSeq = uri.getQueryParameter("memberSeq");
                        // Boolean.valueOf gives true only for "true" in any letter case; a missing
                        // parameter gives false.
                        boolean isMainRouting = Boolean.valueOf(uri.getQueryParameter("isMainRouting"));

                        LogHelper.logMessage("SchemeTrace", "login success! memberId=" + memberId + ", memberSeq=" + memberSeq + ", isMainRouting=" + isMainRouting);

                        // Push registration needs both a member sequence and a stored push id;
                        // without either one, the device is not linked to the member.
                        if (!TextUtils.isEmpty(memberSeq) && !TextUtils.isEmpty(AppPreferences.getPushId(BaseActivity.this))) {
                            NetworkManager.getInstance().requestPushDeviceMember(
                                    BaseActivity.this,
                                    memberSeq,
                                    AppPreferences.getPushId(BaseActivity.this),
                                    "BN");

                            AppPreferences.setMemberSeq(BaseActivity.this, memberSeq);

                            // The first config save is sent right away, and the second is posted
                            // 500 ms later rather than back to back. The delayed one reads the
                            // member sequence back from preferences, where it was stored just
                            // above.
                            NetworkManager.getInstance().requestPushConfigSave(
                                    BaseActivity.this,
                                    memberSeq,
                                    AppPreferences.getPushId(BaseActivity.this),
                                    "B",
                                    null,
                                    null);

                            AppPreferences.setPushCommentNoti(BaseActivity.this, true);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkManager.getInstance().requestPushConfigSave(
                                            BaseActivity.this,
                                            AppPreferences.getMemberSeq(BaseActivity.this),
                                            AppPreferences.getPushId(BaseActivity.this),
                                            "N",
                                            null,
                                            null);

                                    AppPreferences.setPushMessageNoti(BaseActivity.this, true);
                                }
                            }, 500);
                        }

                        // Both flags require the exact string "true". When saveId is false, the
                        // stored ID is overwritten with an empty string, not kept.
                        autoLogin = "true".equals(uri.getQueryParameter("autoLogin"));
                        AppPreferences.setAutoLogin(BaseActivity.this, autoLogin);
                        boolean saveId = "true".equals(uri.getQueryParameter("saveId"));
                        AppPreferences.setSaveId(BaseActivity.this, saveId);
                        if (saveId) {
                            AppPreferences.setId(BaseActivity.this, memberId);
                        } else {
                            AppPreferences.setId(BaseActivity.this, "");
                        }

                        // The redirect is followed only for service URLs. With isMainRouting it is
                        // not loaded here; the caller loads the main page once it receives result
                        // 6000.
                        String redirectUrl = uri.getQueryParameter("redirectUrl");
                        if (AppUtil.isServiceUrl(redirectUrl)) {
                            if (!isMainRouting) {
                                loadPage(redirectUrl);
                            }
                            // The subType extra comes from the intent that started this screen.
                            // For "intentLogin", the screen finishes at once without auto login.
                            // With auto login, it saves the main-host and domain cookies and
                            // finishes only when a main-host cookie exists. Any non-empty subType
                            // also sets the reload flag.
                            String subType = getIntent().getStringExtra("subType");
                            if (!TextUtils.isEmpty(subType)) {

                                if (subType.equals("intentLogin") && !autoLogin) {
                                    finish();
                                } else if (subType.equals("intentLogin") && autoLogin) {
                                    String cookieString = CookieManager.getInstance().getCookie("mauto.carsite.example");

                                    if(cookieString != null){
                                        String[] cookies = cookieString.split("; ");
                                        AppPreferences.setCookie(BaseActivity.this, cookieString);
                                        cookieString = CookieManager.getInstance().getCookie(".carsite.example");
                                        AppPreferences.setPartnerCookie(BaseActivity.this, cookieString);
                                        AppPreferences.setAutoLogin(BaseActivity.this, true);

                                        finish();
                                    }
                                }

                                //로그인 시 페이지 리로딩 플래그 세팅
                                AppPreferences.setReloadFlag(BaseActivity.this, "Y");
                            }
                        }

                        try {
                            // 생체 인증 로그인 처리 후 세션 및 자동 로그인 저장
                            if (AppPreferences.getBiometricAuthSuccess(BaseActivity.this) == true) {
                                AppPreferences.setBiometricLoginEnabled(BaseActivity.this, true);

                                // LoginActivity 에서 보관한 ID 값이 있으면 암호화 후 보관
                                if (!TextUtils.isEmpty(((LoginActivity) LoginActivity.activityInstance).biometryUserId) == true) {
                                    String encryptedId = CryptoUtil.encrypt(BaseActivity.this, ((LoginActivity) LoginActivity.activityInstance).biometryUserId);
                                    if (TextUtils.isEmpty(encryptedId) == false) {
                                        AppPreferences.setBiometryUserId(BaseActivity.this, encryptedId);
                                        LogHelper.logMessage("encrypted_Id : ", encryptedId);
                                    }
                                }
                                AppPreferences.setBiometricAuthSuccess(BaseActivity.this, false);
                            }

                            // The session is persisted only when the main host has a cookie. The
                            // domain-wide partner cookie is kept for auto login and blanked
                            // otherwise, and a missing cookie skips both the result and the
                            // finish.
                            String cookieString = CookieManager.getInstance().getCookie("mauto.carsite.example");

                            LogHelper.logMessage("BaseActivity", "login-----process---cookie exists=" + (cookieString != null));

                            if (cookieString != null) {
                                AppPreferences.setCookie(BaseActivity.this, cookieString);

                                cookieString = CookieManager.getInstance().getCookie(".carsite.example");

                                AppPreferences.setPartnerCookie(BaseActivity.this, cookieString);

                                // 로그인 유지
                                if (autoLogin) {
                                    AppPreferences.setAutoLogin(BaseActivity.this, true);
                                } else {
                                    AppPreferences.setAutoLogin(BaseActivity.this, false);
                                    AppPreferences.setPartnerCookie(BaseActivity.this, "");
                                }

                                LogHelper.logEvent("Login" + ">set session/autologin=" + AppPreferences.getAutoLogin(BaseActivity.this));
                                // The caller's onActivityResult for request 2000 uses this:
                                // RESULT_OK makes it reload. 6000 makes HomeActivity load the main
                                // page, while any other caller, since 6000 is not RESULT_OK,
                                // finishes.
                                if (!isMainRouting) {
                                    setResult(RESULT_OK);
                                } else {
                                    setResult(6000);
                                }

                                finish();

                                // This screen is finishing, so the alert is built on the home
                                // screen's context. The whole URL is decoded before parsing, so an
                                // alertMessage that was itself encoded can still be read.
                                if (!TextUtils.isEmpty(url) && url.contains("alertMessage")) {
                                    if (HomeActivity.homeContext != null) {
                                        try {
                                            Uri lUri = Uri.parse(URLDecoder.decode(url, "utf8"));
                                            String alertMessage = lUri.getQueryParameter("alertMessage");
                                            LogHelper.logMessage("BaseActivity", ":::::: Login Success :::::: alertMessage : " + alertMessage);

                                            if (!TextUtils.isEmpty(alertMessage)) {
                                                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.homeContext)
                                                        .setMessage(alertMessage)
                                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .create();
                                                alertDialog.show();
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    // Admits any http or https URL except pages under the plain-http auto host,
                    // whose social path is still admitted. Inside LoginActivity it admits every
                    // URL.
                    if ((url.startsWith("http") && (!url.startsWith("http://auto.carsite.example/") || url.startsWith("http://auto.carsite.example/social"))) || BaseActivity.this instanceof LoginActivity) {

                        // configAct=back closes this screen instead of loading the page.
                        if ("back".equals(uri.getQueryParameter("configAct"))) {
                            finish();
                            return true;
                        }

                        // Login pages are routed by screen type. Home opens LoginActivity for
                        // request 2000, unless an alert just set pendingHomeLoad. Popup opens
                        // another PopupActivity. LoginActivity lets its own WebView load the page.
                        // Any other screen loads the page through loadPage, which may switch to
                        // the biometric login path.
                        if (url.startsWith("https://login.carsite.example/mobile/mobile_member_login.php") ||
                                url.startsWith("https://auth.carsite.example/login") ||
                                url.startsWith("https://auth-t.carsite.example/login")) {
                            LogHelper.logMessage("BaseActivity", "loginlogin");

                            if (BaseActivity.this instanceof HomeActivity) {
                                if (pendingHomeLoad) {
                                    BaseActivity.this.loadPage("https://mauto.carsite.example/");
                                    LogHelper.logMessage("NaviTrace Load : ", "https://mauto.carsite.example/");
                                    pendingHomeLoad = false;
                                    return true;
                                } else {
                                    pendingHomeLoad = false;
                                }
                                Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                                intent.putExtra("type", "login");
                                intent.putExtra("url", url);
                                startActivityForResult(intent, 2000);
                            } else if (BaseActivity.this instanceof PopupActivity) {
                                Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                            } else if (BaseActivity.this instanceof LoginActivity) {
                                return false;
                            } else {
                                BaseActivity.this.loadPage(url);
                            }
                            return true;
                        } else if (url.startsWith("https://login.carsite.example/process_logout.php") ||
                                url.startsWith("https://mauto.carsite.example/social/logout.php") ||
                                url.startsWith("https://auth.carsite.example/logout") ||
                                url.startsWith("https://auth-t.carsite.example/logout") ||
                                url.startsWith("https://mauto-t.carsite.example/social/logout.php") || url.startsWith("auto://logout")) {
                            // Logout clears the push registration with the lowercase codes, using
                            // the same 500 ms delay as login. It then clears the member sequence,
                            // auto login, the site's cookies and stored cookies, the memory cache
                            // and the menu badge, broadcasts an unread count of zero, and reloads.
                            curLogin = false;
                            LogHelper.logMessage("BaseActivity", "logout");

                            if (!TextUtils.isEmpty(AppPreferences.getMemberSeq(BaseActivity.this))
                                    && !TextUtils.isEmpty(AppPreferences.getPushId(BaseActivity.this))) {
                                NetworkManager.getInstance().requestPushDeviceMember(
                                        BaseActivity.this,
                                        AppPreferences.getMemberSeq(BaseActivity.this),
                                        AppPreferences.getPushId(BaseActivity.this),
                                        "bn");

                                NetworkManager.getInstance().requestPushConfigSave(
                                        BaseActivity.this,
                                        AppPreferences.getMemberSeq(BaseActivity.this),
                                        AppPreferences.getPushId(BaseActivity.this),
                                        "b",
                                        null,
                                        null);

                                AppPreferences.setPushCommentNoti(BaseActivity.this, false);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        NetworkManager.getInstance().requestPushConfigSave(
                                                BaseActivity.this,
                                                AppPreferences.getMemberSeq(BaseActivity.this),
                                                AppPreferences.getPushId(BaseActivity.this),
                                                "n",
                                                null,
                                                null);

                                        AppPreferences.setPushMessageNoti(BaseActivity.this, false);
                                    }
                                }, 500);

                                AppPreferences.setMemberSeq(BaseActivity.this, "");
                            }

                            AppPreferences.setAutoLogin(BaseActivity.this, false);

                            CookieUtil.deleteCookie(BaseActivity.this, ".carsite.example", "cipher");

                            CookieUtil.deleteDomainCookies(BaseActivity.this, ".carsite.example");

                            AppPreferences.setCookie(BaseActivity.this, "");
                            AppPreferences.setPartnerCookie(BaseActivity.this, "");

                            // With false, clearCache empties only the in-memory cache and leaves
                            // the disk cache files in place.
                            webView.clearCache(false);

                            setMenuIcon(false);

                            Intent intent = new Intent();
                            intent.setAction("com.selmedor.autopush.push.receiver");
                            intent.putExtra("unreadCount", "0");
                            sendBroadcast(intent);

                            // Popup and sub screens close after a logout; other screens stay open
                            // and reload.
                            if (BaseActivity.this instanceof PopupActivity ||
                                    BaseActivity.this instanceof SubActivity) {
                                finish();
                            }

                            reloadPage();

                            return true;
                        } else if (BaseActivity.this instanceof PopupActivity) {
                            if (shouldHandleUrl(view, url))
                                return true;

                            return false;
                        } else {
                            // newwindow is matched both as a query parameter and as a substring of
                            // the URL. With 1 the URL opens through LinkHandler, with 2 in a
                            // PopupActivity, and with 3 in place. A SubActivity loads the 1 and 2
                            // cases itself instead.
                            if ("1".equals(uri.getQueryParameter("newwindow")) || url.contains("newwindow=1")) {
                                if (!(BaseActivity.this instanceof SubActivity)) {
                                    LinkHandler.openExternalLink(BaseActivity.this, url);
                                    return true;
                                }
                                return false;
                            } else if ("2".equals(uri.getQueryParameter("newwindow")) || url.contains("newwindow=2")) {
                                if (!(BaseActivity.this instanceof SubActivity)) {
                                    Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                    return true;
                                }
                                return false;
                            } else if ("3".equals(uri.getQueryParameter("newwindow")) || url.contains("newwindow=3")) {
                                return false;
                            } else if ("save".equals(uri.getQueryParameter("configAct"))) {
                                LogHelper.logMessage("WebTrace", "setting save autoLogin=" + uri.getQueryParameter("autoLogin"));
                                if ("O".equals(uri.getQueryParameter("autoLogin"))) {
                                    AppPreferences.setAutoLogin(BaseActivity.this, true);
                                } else {
                                    AppPreferences.setAutoLogin(BaseActivity.this, false);
                                }
                                return false;
                            } else if (url.equals("http://m.carsite.example/")) {
                                LinkHandler.openExternalLink(BaseActivity.this, "intent://home?tstoreId=0000099341&naverId=411249#Intent;scheme=danawaapp;package=com.sktelecom.Selmedor.Main;end");
                                return true;
                            } else {
                                // Remaining http URLs go to the subclass first; if it declines,
                                // the decision falls to the default WebViewClient.
                                if (shouldHandleUrl(view, url))
                                    return true;

                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                    } else {
                        // For the two messenger link schemes, a store page replaces the link when
                        // the target app is not installed; the market resource value "T" selects
                        // the alternate store. Every non-http URL is then opened outside the
                        // WebView, and a missing handler is only logged.
                        if (url.startsWith("kakaolink")) {
                            if (!isAppInstalled("com.kakao.talk")) {
                                url = getResources().getString(R.string.market).equals("T") ? "tstore://PRODUCT_VIEW/0000207200/0" : "https://play.google.com/store/apps/details?id=com.kakao.talk";
                            }
                        } else if (url.startsWith("storylink")) {
                            if (!isAppInstalled("com.kakao.story")) {
                                url = getResources().getString(R.string.market).equals("T") ? "tstore://PRODUCT_VIEW/0000280650/0" : "https://play.google.com/store/apps/details?id=com.kakao.story";
                            }
                        }

                        try {
                            LinkHandler.openExternalLink(BaseActivity.this, url);
                        } catch (ActivityNotFoundException e) {
                            LogHelper.logWarning("WebTrace", "intent not http error=" + e.getMessage());
                        }
                    }

                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
        };
        //endregion

        chromeClient = new WebChromeClient() {
            // Holds the callback for the current full-screen view; onHideCustomView must call it
            // after removing the view.
            private CustomViewCallback customViewCallback;

            // Wraps the full-screen view and consumes the touches that view does not handle, so
            // they never reach the page underneath.
            private TouchBlockingLayout touchBlockingLayout;

            // Every alert sets pendingHomeLoad, so the login redirect that follows in HomeActivity
            // goes to the main page. The dialog cannot be cancelled, so the script stays blocked
            // until OK confirms the result.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                pendingHomeLoad = true;
                new AlertDialog.Builder(BaseActivity.this).setTitle("카사이트자동차").setMessage(
                        message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();

                return true;
            }

            // OK confirms and Cancel cancels; the dialog cannot be dismissed any other way, so the
            // page always gets one answer.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(BaseActivity.this).setTitle("카사이트자동차").setMessage(
                        message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).create().show();

                return true;
            }

            private int savedOrientation;

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (loadingBar != null) {
                    loadingBar.setProgress(progress);
                }
                if (progress > 70 && refreshImageButton != null && refreshImageButton.getVisibility() == View.GONE) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            // Returning true commits to answering filePathCallback. onActivityResult for request
            // 1001 passes the parsed result, or null when the chooser is cancelled.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
                pickerMode = 0;
                BaseActivity.this.filePathCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1001);
                return true;
            }

            // Returns an empty full-size frame, so no spinner is drawn while a video loads.
            @Override
            public View getVideoLoadingProgressView() {
                FrameLayout frameLayout = new FrameLayout(BaseActivity.this);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            // Sensor rotation is allowed before the duplicate check. A second full-screen request
            // while one is showing is closed at once through its own callback. Otherwise the view
            // goes into a black TouchBlockingLayout added on top of the decor view.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                setFullscreenFlags();

                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                touchBlockingLayout = new TouchBlockingLayout(BaseActivity.this);
                touchBlockingLayout.addView(view, -1);
                decorView.addView(touchBlockingLayout, -1);
                customViewCallback = callback;
                customView = view;

                savedOrientation = getRequestedOrientation();
                setRequestedOrientation(savedOrientation);
            }

            // If nothing is showing, nothing happens. Otherwise the overlay is removed, the
            // WebView's callback is told, the screen is locked back to portrait and fullscreen is
            // cleared. hideCustomView and onPause both end up here.
            @Override
            public void onHideCustomView() {

                super.onHideCustomView();

                if (customView == null) {
                    return;
                }

                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.removeView(touchBlockingLayout);

                touchBlockingLayout = null;
                customView = null;
                customViewCallback.onCustomViewHidden();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                clearFullscreenFlags();
            }

            // If location permission is already held, the origin is granted at once, and the final
            // true asks the WebView to remember the answer. Otherwise onRequestPermissionsResult
            // for request 400 invokes the stored callback.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                geoOrigin = origin;
                geoCallback = callback;

                if (AppUtil.requestLocationPermission(BaseActivity.this, 400))
                    geoCallback.invoke(geoOrigin, true, true);
            }

            // The closed window is destroyed only when windows are enabled. A SubActivity finishes
            // either way.
            @Override
            public void onCloseWindow(WebView window) {
                if (multiWindowEnabled) {
                    window.destroy();
                }

                if (BaseActivity.this instanceof SubActivity) {
                    finish();
                }
            }

            // With windows enabled, the transport message is handed to the application object and
            // a SubActivity is started with request 333. Returning true tells the WebView that the
            // app will supply the new window.
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                if (multiWindowEnabled) {
                    AutoApp autoApp = (AutoApp) getApplication();
                    autoApp.setWindowMessage(message);
                    Intent intent = new LinkHandler.IntentBuilder(BaseActivity.this, SubActivity.class).setNewWindow(true).build();
                    startActivityForResult(intent, 333);
                    return true;
                }
                return super.onCreateWindow(webView, isDialog, isUserGesture, message);
            }
        };
    }

    /**
     * GET_META_DATA succeeding means the package was found; NameNotFoundException is the
     * not-installed case.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The prompt appears only when biometric login is off and the biometric status is neither 1
     * nor 2. Confirming with status 0 opens the biometric login page, and with status 3 shows a
     * registration notice. The current version name is stored so that onRestart asks again only
     * after an update.
     */
    private void showBiometricPrompt() {
        if (!AppPreferences.getBiometricLoginEnabled(this) && AppUtil.getBiometricStatus(this) != 1 && AppUtil.getBiometricStatus(this) != 2) {
            final TwoButtonDialog dialog = new TwoButtonDialog(this,
                    "안내",
                    getString(R.string.select_biometric_login_use_yn),
                    "나중에 등록",
                    "확인");
            dialog.setButton2Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (AppUtil.getBiometricStatus(BaseActivity.this) == 0) {
                        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                        intent.putExtra("linkUrl", "https://auth.carsite.example/login/biometry"); // 로그인 화면으로 이동
                        startActivity(intent);
                    } else if (AppUtil.getBiometricStatus(BaseActivity.this) == 3) {
                        // 생체 정보 등록 안내 팝업
                        final OneButtonDialog oneButtonDialog = new OneButtonDialog(BaseActivity.this,
                                getString(R.string.request_biometric_info_registration_title),
                                getString(R.string.request_biometric_info_registration_message),
                                "확인");
                        oneButtonDialog.setButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                oneButtonDialog.dismiss();
                            }
                        });
                        oneButtonDialog.show();
                    }
                }
            });
            dialog.show();

            try {
                String appVersionForBiometricLogin = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (!TextUtils.isEmpty(appVersionForBiometricLogin)) {
                    AppPreferences.setAppVersionForBiometricLogin(this, appVersionForBiometricLogin);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearFullscreenFlags() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The subject is chosen in order: ogTitle, then metaTitle, then title, then a fixed default.
     * For example, an empty ogTitle with metaTitle "A" and title "B" gives the subject "A". The
     * shared text is only the URL.
     */
    private void shareContent(String title, String metaTitle, String ogTitle, String ogDescription, String currentUrl) {
        if (ogTitle != null && ogTitle.length() != 0) {
            metaTitle = ogTitle;
        }

        if (metaTitle != null && metaTitle.length() != 0) {
            title = metaTitle;
        }

        if (title == null || title.length() == 0) {
            title = "카사이트 자동차";
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    /**
     * Marks the whole decor tree, descendants included, as excluded from autofill. The caller runs
     * this only on API 26 and above, where the call exists.
     */
    private void disableAutofill() {
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    protected boolean hasCustomContentView() {
        return inflatedContentView != null;
    }

    /**
     * Touching outside does not dismiss the dialog, but cancelling it with back dismisses it and
     * also finishes the activity.
     */
    private Dialog createLoadingDialog() {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.layout_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        return dialog;
    }

    /**
     * Only exact matches count: the main page and its #top, #my and # anchors. Any other path, any
     * query, or null returns false.
     */
    public boolean isHomeUrl(String url) {
        if (url != null &&
                (
                        url.equals("https://mauto.carsite.example/")
                                || url.equals("https://mauto.carsite.example/#top")
                                || url.equals("https://mauto.carsite.example/#my")
                                || url.equals("https://mauto.carsite.example/#")
                )) {
            return true;
        }
        return false;
    }

    /**
     * Compares the given fully qualified class name with the top activity of the first task
     * returned by getRunningTasks(1); an empty list returns false.
     */
    public boolean isTopActivity(String name) {
        final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            if (name.equals(runningTaskInfos.get(0).topActivity.getClassName())) {
                // 현재 화면이 topActivity인 상태
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null URLs are ignored. A "javascript:" URL is evaluated instead of loaded;
     * String.replace strips every occurrence of that prefix, so "javascript:changeImg('x')" runs
     * "changeImg('x')". With biometric login enabled, "/login?" becomes "/login/biometry?"; a
     * login URL without a query is left unchanged.
     */
    public void loadPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("javascript:")) {
                String script = url.replace("javascript:", "");
                webView.evaluateJavascript(script, null);
                return;
            }
            if (AppPreferences.getBiometricLoginEnabled(this) && (url.startsWith("https://auth.carsite.example/login") || url.startsWith("https://auth-t.carsite.example/login"))) {
                url = url.replace("/login?", "/login/biometry?");
            }
            webView.loadUrl(url);
        }
    }

    /**
     * If nothing has loaded yet, getUrl is null, and the intent's "url" extra is loaded when
     * present. In every other case the current page is reloaded.
     */
    public void reloadPage() {
        if (webView != null) {
            if (webView.getUrl() == null) {
                String url = getIntent().getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    loadPage(url);
                } else {
                    webView.reload();
                }
            } else {
                webView.reload();
            }
        }
    }

    /**
     * Removes the overlay added by the int setContentView and clears the field, so
     * hasCustomContentView returns false afterwards.
     */
    public void removeCustomContent() {
        if (inflatedContentView != null) {
            rootView.removeView(inflatedContentView);
        }

        inflatedContentView = null;
    }

    /**
     * The forward icon changes only while the navigation bar is visible; a hidden bar keeps its
     * old icon.
     */
    public void disableForwardIcon() {
        if (naviLayout != null && naviLayout.getVisibility() == View.VISIBLE) {
            ImageView next = (ImageButton) naviLayout.findViewById(R.id.IB_navi_next);

            if (next != null) {
                next.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.new_tab_forward_disable_20220415));
            }
        }
    }

    public void enableForwardIcon() {
        if (naviLayout != null && naviLayout.getVisibility() == View.VISIBLE) {
            ImageView next = (ImageButton) naviLayout.findViewById(R.id.IB_navi_next);

            if (next != null) {
                next.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.new_tab_forward_20220415));
            }
        }
    }

    public void setNaviShown(boolean shown) {
        if (shown) {
            showNavi();
        } else {
            hideNavi();
        }
    }

    /**
     * Keeps both WebView window settings and multiWindowEnabled in step, since the chrome client
     * reads only the field.
     */
    public void setMultiWindow(boolean enable) {
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(enable);
        webView.getSettings().setSupportMultipleWindows(enable);
        multiWindowEnabled = enable;
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog();
        }

        loadingDialog.show();
    }

    /**
     * Login and popup screens always hide the button, whatever is asked. Elsewhere the visibility
     * changes only when it differs from the request.
     */
    public void setLeftMenuVisible(boolean visible) {
        if (this instanceof LoginActivity ||
                this instanceof PopupActivity) {
            View btn = findViewById(R.id.navi_left_menu);
            btn.setVisibility(View.GONE);
            return;
        }

        View btn = findViewById(R.id.navi_left_menu);
        if (visible) {
            if (btn.getVisibility() == View.GONE) {
                btn.setVisibility(View.VISIBLE);
            }
        } else {
            if (btn.getVisibility() == View.VISIBLE) {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The slide panel does the work: showNavi enables it collapsed, and hideNavi disables it
     * expanded.
     */
    public void showNavi() {
        naviController.setEnabledAndCollapse(true);
    }

    /**
     * Returning true from shouldHandleUrl means the subclass consumed the URL, and the WebView
     * will not load it.
     */
    protected abstract boolean shouldHandleUrl(WebView view, String url);

    protected abstract void onPageLoading(WebView view, String url, Bitmap favicon);

    protected abstract void onPageLoaded(WebView view, String url);

    protected abstract void onPushReceived(Context context, Intent intent);

    protected abstract void onAgreementChecked();

    /**
     * Shows the loading dialog, then uploads a one-file list. Success, failure and timeout each
     * hide the dialog. A result code of 0 passes the image URL to the page's changeImg script;
     * anything else shows the failure toast.
     */
    public void uploadFile(final Context context, File file) {
        showLoading();

        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        LogHelper.logMessage("WebTrace", "upload file size=" + file.length() + "byte");
        NetworkManager.getInstance().uploadImages(new NetworkManager.ResponseListener() {

            @Override
            public void onSuccess(int requestCode, Response response) {
                hideLoading();

                UploadResponse res = (UploadResponse) response;

                LogHelper.logMessage("WebTrace", "upload success=" + res.getImageUrl());
                if (res.getResultCode() == 0) {
                    String url = res.getImageUrl();
                    if (openCameraType == null) {
                        openCameraType = AppPreferences.getOpenCameraType(BaseActivity.this);
                    }
                    loadPage("javascript:changeImg('" + url + "')");
                    LogHelper.logMessage("WebTrace", "upload javascript>javascript:changeImg('" + url + "')");
                } else {
                    Toast.makeText(BaseActivity.this, "이미지 업로드를 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int requestCode, Response response) {
                hideLoading();
                Toast.makeText(BaseActivity.this, "이미지 업로드를 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTimeout(int requestCode) {
                hideLoading();
                Toast.makeText(BaseActivity.this, "이미지 업로드를 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
            }
        }, null, files);
    }

    /**
     * Keyboard callbacks act only when the bar is in the opposite state, so repeated reports do
     * not toggle it twice.
     */
    @Override
    public void onKeyboardHidden() {
        if (naviLayout.getVisibility() == View.GONE) {
            naviLayout.setVisibility(View.VISIBLE);
            setNaviShown(true);
        }
    }

    @Override
    public void onKeyboardShown() {
        if (naviLayout.getVisibility() == View.VISIBLE) {
            naviLayout.setVisibility(View.GONE);
            setNaviShown(false);
        }
    }

    /**
     * Clears the content frame and inflates the same WebView layout for every type. All types
     * except PUSH_NOTIFY and SETTING register for keyboard size changes; those two hide the
     * navigation bar instead. initViews must run before configureWebView, because configureWebView
     * returns early without a WebView.
     */
    protected void setupByScreenType(ScreenType screenType) {
        frameLayout = (FrameLayout) findViewById(R.id.FL_content_layout);

        frameLayout.removeAllViews();

        switch (screenType) {
            case HOME:
                LayoutInflater.from(this).inflate(R.layout.layout_webview_nomal, frameLayout, true);
                ((CSWebViewLayout) frameLayout.getChildAt(0)).setOnSizeChangedListener(this);
                initViews();
                configureWebView();
                break;
            case SUB:
                LayoutInflater.from(this).inflate(R.layout.layout_webview_nomal, frameLayout, true);
                ((CSWebViewLayout) frameLayout.getChildAt(0)).setOnSizeChangedListener(this);
                initViews();
                configureWebView();
                break;
            case LOGIN:
                LayoutInflater.from(this).inflate(R.layout.layout_webview_nomal, frameLayout, true);
                ((CSWebViewLayout) frameLayout.getChildAt(0)).setOnSizeChangedListener(this);
                initViews();
                configureWebView();
                break;
            case PUSH_NOTIFY:
            case SETTING:
                LayoutInflater.from(this).inflate(R.layout.layout_webview_nomal, frameLayout, true);
                findViewById(R.id.RL_navi_layout).setVisibility(View.GONE);
                initViews();
                configureWebView();
                break;
            case POPUP:
                LayoutInflater.from(this).inflate(R.layout.layout_webview_nomal, frameLayout, true);
                ((CSWebViewLayout) frameLayout.getChildAt(0)).setOnSizeChangedListener(this);
                initViews();
                configureWebView();
                break;
        }
    }

    /**
     * The slide panel is cast to a touch listener and set on the WebView, so it sees every touch
     * on the page.
     */
    private void initViews() {
        naviLayout = (RelativeLayout) findViewById(R.id.RL_navi_layout);
        webView = (WebView) findViewById(R.id.WV_webview);
        refreshImageButton = (ImageButton) findViewById(R.id.IB_refresh);

        loadingBar = (ProgressBar) findViewById(R.id.PB_loading_state);
        naviController = new SlideWebPanel(this, naviLayout, (ViewGroup) naviLayout.findViewById(R.id.LL_navi_home_layout), webView, frameLayout);
        webView.setOnTouchListener((View.OnTouchListener) naviController);
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
            }
        });

        refreshButton = findViewById(R.id.IB_navi_refresh);
        stopButton = findViewById(R.id.IB_navi_stop);
    }

    public boolean hasForwardHistory() {
        return webView.canGoForward();
    }

    /**
     * true shows the badged menu icon, false the plain one.
     */
    public void setMenuIcon(boolean push) {
        ImageView slideMenuIcon = (ImageView) findViewById(R.id.navi_left_menu);
        if (push) {
            slideMenuIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_menu_n));
        } else {
            slideMenuIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_menu));
        }
    }

    /**
     * The translucent flag is cleared and the draw-backgrounds flag added before the colour is
     * set, so the window paints the status bar colour itself.
     */
    private void configureStatusBar() {
        // configure status bar
        Window wm = getWindow();
        wm.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        wm.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        wm.setStatusBarColor(getResources().getColor(R.color.colorStatusbarDefault));
    }

    /**
     * Does nothing until initViews has found the WebView. The user agent gets "
     * App/Android/<version> (Auto, 2)" appended; for example, version 3.1.0 ends the string with
     * "App/Android/3.1.0 (Auto, 2)". Mixed content is blocked, so http resources on https pages do
     * not load. Both clients are attached last.
     */
    private void configureWebView() {
        if (webView == null) {
            return;
        }

        WebSettings settings = webView.getSettings();

        // Makes the WebView draw the whole document rather than only the visible part, which
        // full-page captures need.
        WebView.enableSlowWholeDocumentDraw();

        // insert text zoom setting
        settings.setTextZoom(100);
        settings.setDisplayZoomControls(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        try {
            // app version name
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            settings.setUserAgentString(settings.getUserAgentString() + " App/Android/" + packageInfo.versionName + " (" + "Auto" + ", 2)");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        settings.setGeolocationEnabled(true);
        settings.setDisplayZoomControls(false);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(webViewClient);
    }

    /**
     * Swaps the stop and refresh buttons. It needs initViews to have run, because both views are
     * found there.
     */
    public void setLoadingState(boolean isLoading) {
        if (isLoading) {
            refreshButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            stopButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the URL matched an app scheme and was handled. shouldOverrideUrlLoading
     * ignores the result and keeps routing the URL. Prefixes are tested in sequence with
     * startsWith, so the first match wins.
     */
    public boolean handleUrlScheme(String url){
        Log.d("SchemeTrace","url="+url);

        Uri uri = Uri.parse(url);

        // requestMarketId is consumed and only the market value is logged.
        if (url.startsWith(schemeRequestMarketId)) {
            //마켓속성 요청
            LogHelper.logMessage("SchemeTrace","UrlScheme:requestMarketId marketId="+getResources().getString(R.string.market));

            return true;
        } else if (url.startsWith(schemeOpenCamera)) {
            //카메라 실행
            String type = uri.getQueryParameter("type");
            LogHelper.logMessage("SchemeTrace","UrlScheme:openCamara type="+type);
            openCameraType = type;
            // The camera request goes through messageHandler, so the chooser is built on the
            // looper of the thread that created this activity, not inside the WebView callback.
            Message.obtain(messageHandler, 0, type).sendToTarget();

            return true;
        } else if (url.startsWith(schemeSetPush)) {
            //노티피케이션 설정
            //advertiseEnable 활성화 여부
            String advertiseEnable = uri.getQueryParameter("advertiseEnable");
            LogHelper.logMessage("SchemeTrace","UrlScheme:setPush advertiseEnable="+advertiseEnable);
            Message.obtain(messageHandler, 1, advertiseEnable).sendToTarget();

            return true;
        } else if (url.startsWith(schemeScrollTop)) {
            //top 버튼 사용여부
            LogHelper.logMessage("SchemeTrace","UrlScheme:scrollTop");

            // On a home URL the navigation bar is hidden; on any other page it is shown.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String url = webView.getUrl();
                    if (isHomeUrl(url)) {
                        setNaviShown(false);
                    } else {
                        setNaviShown(true);
                    }
                }
            });

            return true;
        } else if (url.startsWith(schemeMenuOpened)) {
            // 왼쪽 메뉴 버튼을 숨긴다.
            final String opened = uri.getQueryParameter("opened");
            LogHelper.logMessage("SchemeTrace","UriScheme:menuOpened opened="+opened);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    boolean push = "1".equals(opened);
                    if (push) {
                        setLeftMenuVisible(false);
                    } else {
                        setLeftMenuVisible(false);
                    }
                }
            });

            return true;
        } else if (url.startsWith(schemeSetVisibleBadge)) {
            // 왼쪽 슬라이드 메뉴 아이콘 을 false 일경우 원래 아이콘, ture 일경우 push 상태로 변경한다.
            final boolean isPush = Boolean.parseBoolean(uri.getQueryParameter("visible"));
            LogHelper.logMessage("SchemeTrace","UriScheme:setVisibleBadge visible="+isPush);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isPush) {
                        setMenuIcon(true);
                    } else {
                        setMenuIcon(false);
                    }
                }
            });

            return true;
        } else if (url.startsWith(schemePutMetaInfo)) {
            // SPA 일경우 공유하기 메뉴에서 url 이 필요하므로 이 function을 호출하여 url 을 전달받음.
            try {
                String title = uri.getQueryParameter("title");
                String metaTitle = uri.getQueryParameter("metaTitle");

                String ogTitle = uri.getQueryParameter("ogTitle");
                String ogDescription = uri.getQueryParameter("ogDescription");

                String currentUrl = java.net.URLDecoder.decode(uri.getQueryParameter("currentUrl"), "UTF-8");

                if (AppUtil.isServiceUrl(currentUrl)) {
                    shareContent(title, metaTitle, ogTitle, ogDescription, currentUrl);
                }

            } catch (UnsupportedEncodingException e) {
                LogHelper.logWarning("SchemeTrace","UnsupportedEncodingException="+e.getMessage());
            } catch (Exception e) {
                LogHelper.logWarning("SchemeTrace","Exception="+e.getMessage());
            }

            return true;
        } else if (url.startsWith(schemeReadMetaHtml)) {
            // The html parameter is passed to returnMetaHtml, which delivers it to
            // metaValueCallback.
            String html = uri.getQueryParameter("html");
            LogHelper.logMessage("SchemeTrace","UriScheme:readMetaHtml html="+html);

            returnMetaHtml(html);

            return true;
        } else if (url.startsWith(schemeNeedFloatingMenu)) {
            return true;
        }
        // 스크럽 페이지 열기
        else if (url.startsWith(schemeRouteCapturePage)) {
            this.captureUrl = url;

            if (!AppUtil.requestStoragePermission(this, 204))
                return true;

            if (!TextUtils.isEmpty(this.captureUrl)) {
                try {
                    Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                    intent.putExtra("url", java.net.URLDecoder.decode(captureUrl.substring(28), "utf8"));
                    intent.putExtra("webview_capture", true);
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
        // 설정 화면 열기
        else if (url.startsWith(schemeSettings)) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        // 창 닫기
        else if (url.startsWith(schemeClose)) {
            if (this instanceof PopupActivity) {
                finish();
            } else {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The callback is cleared even if it throws, so each stored callback receives at most one
     * value.
     */
    public void returnMetaHtml(String html) {
        try {
            metaValueCallback.onReceiveValue(html);
        } finally {
            metaValueCallback = null;
        }
    }

    public boolean hideCustomView() {
        if (customView != null) {
            chromeClient.onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * A second back press within 5000 ms exits. For example, a press at 0 ms shows the toast, and
     * a press at 3000 ms exits; a press at 6000 ms would instead show the toast again and restart
     * the window.
     */
    public void handleBackExit() {
        long currentBackPressTime = System.currentTimeMillis();

        if (currentBackPressTime - lastBackPressTime < 5000) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(R.string.comfirm_app_exit), Toast.LENGTH_LONG).show();
            lastBackPressTime = currentBackPressTime;
        }
    }

    /**
     * On RESULT_OK: 1002 uploads the camera file, 1003 copies the picked image to cache and
     * uploads it, 2000 reloads after login, 1001 and 1000 answer the page's choosers, and 5000
     * loads the URL returned in the data. On any other result, 2000 finishes non-home screens
     * (home loads the main page for 6000), and 1001 and 1000 send null.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        Log.d("WebTrace", "loadurl=");

        if (result == RESULT_OK) {
            switch (request) {
                case 1002:
                    try {
                        uploadFile(BaseActivity.this, new File(cameraFile.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 1003:
                    try {
                        String path = copyUriToTempFile(data.getData());

                        uploadFile(BaseActivity.this, new File(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 2000:
                    LogHelper.logEvent("login REQUEST_LOGIN ok=" + loginOk);
                    reloadPage();
                    break;
                case 1001:
                    if (filePathCallback == null)
                        return;
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
                    filePathCallback = null;
                    break;
                case 1000:
                    if (uploadMessage == null)
                        return;
                    Uri uri = null;
                    if (data != null && result == RESULT_OK)
                        uri = data.getData();
                    uploadMessage.onReceiveValue(uri);
                    uploadMessage = null;
                    break;
                case 5000:
                    String loadUrl = data.getStringExtra("url");
                    Log.d("WebTrace", "loadurl=" + loadUrl);
                    if (loadUrl != null) {
                        webView.loadUrl(loadUrl);
                    } break;
            }
        } else if (request == 2000 && !(this instanceof HomeActivity)) {
            finish();
        } else if (request == 2000 && this instanceof HomeActivity) {
            if (result == 6000) {
                loadPage("https://mauto.carsite.example/");
                LogHelper.logMessage("NaviTrace: ", "SubActivity is finish : " + webView.getUrl());
            }
        } else if (request == 1001) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        } else if (request == 1000) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

    private void setFullscreenFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Streams the content into a new cache file in 4096-byte chunks and returns its absolute path.
     * If an IOException occurs, the empty string is returned.
     */
    private String copyUriToTempFile(Uri uri) {
        String photoPath = "";

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);

            File file = File.createTempFile("picture", ".jpg", getCacheDir());
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            photoPath = file.getAbsolutePath();
        } catch (IOException e) {
            LogHelper.logWarning("getTempPathFromURI", "IOException : " + e);
        }

        return photoPath;
    }

    /**
     * Removing the overlay does not consume the press. A full-screen video does: closing it ends
     * the press. On the exact main page, double-back exit applies. Otherwise history is used, and
     * a screen opened from a push with no history loads the main page rather than closing.
     */
    @Override
    public void onBackPressed() {
        if (hasCustomContentView()) {
            removeCustomContent();
        }

        if (hideCustomView()) {
            return;
        }

        if ("https://mauto.carsite.example/".equals(webView.getUrl())) {
            handleBackExit();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Intent intent = getIntent();

                if (intent.hasExtra("from") && "gcm".equals(intent.getStringExtra("from"))) {
                    webView.loadUrl("https://mauto.carsite.example/");
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * super.setContentView is called directly because this class overrides the int form to add
     * overlays. On API 34 and above a runtime receiver must declare whether it is exported, so the
     * push receiver is registered with that flag there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.base_activity);

        // disable auto fill service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            disableAutofill();
        }

        // The decor view's root is kept as the parent for overlays added by setContentView(int).
        rootView = (ViewGroup) getWindow().getDecorView().getRootView();

        configureStatusBar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selmedor.autopush.push.receiver");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(pushReceiver, intentFilter);
        }

        IntentFilter checkAgreeIntentFilter = new IntentFilter();
        checkAgreeIntentFilter.addAction("com.selmedor.autopush.checkagree");
        LocalBroadcastManager.getInstance(this).registerReceiver(checkAgreeReceiver, checkAgreeIntentFilter);
    }

    /**
     * Unregisters both receivers that onCreate registered, each with the same manager it was
     * registered with.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(pushReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkAgreeReceiver);
    }

    /**
     * The hardware menu key runs the page's handle() script, like the left menu button, and
     * consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_MENU:
                loadPage("javascript:handle()");
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes LoginActivity, otherwise steps back in history. On the exact main page it falls
     * to the default back; a screen opened from a push loads the main page; anything else
     * finishes. Home from a login or popup screen starts HomeActivity with clear-top. The more
     * button runs the page's putMetaInfo(), whose scheme reply opens the share sheet.
     */
    public void onNaviClick(View v) {
        switch (v.getId()) {
            case R.id.navi_left_menu:
                loadPage("javascript:handle()");
                break;
            case R.id.IB_navi_back:
                if (this instanceof LoginActivity) {
                    finish();
                } else if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else if (webView != null && !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().equals("https://mauto.carsite.example/")) {
                    super.onBackPressed();
                } else {
                    Intent intent = getIntent();

                    if (intent.hasExtra("from") && "gcm".equals(intent.getStringExtra("from"))) {
                        webView.loadUrl("https://mauto.carsite.example/");
                    } else {
                        finish();
                    }
                }

                break;
            case R.id.IB_navi_next:
                if (webView.canGoForward()) {
                    webView.goForward();
                }

                break;
            case R.id.IB_navi_home:
                if (this instanceof LoginActivity || this instanceof PopupActivity) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", "https://mauto.carsite.example/");
                    startActivity(intent);
                } else {
                    webView.loadUrl("https://mauto.carsite.example/");
                }
                break;
            case R.id.IB_navi_refresh:
                setLoadingState(true);
                reloadPage();

                break;
            case R.id.IB_navi_more:
                loadPage("javascript:putMetaInfo()");
                break;
            case R.id.IB_navi_stop:
                if (webView != null) {
                    webView.stopLoading();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Pauses the WebView and closes any full-screen video, so a video does not stay over the
     * screen while it is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }

        hideCustomView();
    }

    /**
     * Hiding the refresh button is what lets onProgressChanged make the WebView visible again as
     * the reload passes 70.
     */
    public void onRefreshWebView(View v) {
        refreshImageButton.setVisibility(View.GONE);
        reloadPage();
    }

    /**
     * Request 200 launches the stored camera intent whenever the first result is granted. For
     * example, [granted, denied] still starts the camera, while a denied first result dismisses
     * the chooser and shows the settings dialog. Request 400 answers the stored geolocation
     * callback either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 204:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(captureUrl)) {
                        try {
                            Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                            intent.putExtra("url", java.net.URLDecoder.decode(captureUrl.substring(28), "utf8"));
                            intent.putExtra("webview_capture", true);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtil.showPermissionSettingDialog(this, R.string.message_file_external_read_permission);
                }
                break;
            case 200:
                if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(cameraIntent, 1002);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(cameraIntent, 1002);
                } else {
                    if (cameraDialog != null) {
                        cameraDialog.dismiss();
                    }
                    AppUtil.showPermissionSettingDialog(this, R.string.message_camera_external_read_permission);
                }
                break;
            case 400:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    geoCallback.invoke(geoOrigin, true, true);
                } else {
                    geoCallback.invoke(geoOrigin, false, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs only once after a login, because the flag is cleared even when no prompt is shown. The
     * prompt appears when no version was recorded yet, or when AppUtil reports the app as updated.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if (AppPreferences.getSucceedLoginBefore(this) == true) {
                if (!TextUtils.isEmpty(AppPreferences.getAppVersionForBiometricLogin(this))) {
                    if (AppUtil.isAppUpdated(this) == true) {
                        showBiometricPrompt();
                    }
                } else {
                    showBiometricPrompt();
                }
                AppPreferences.setSucceedLoginBefore(this, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The WebView is resumed before super.onResume. If the saved login state differs from
     * curLogin, for example false here and true after logging in elsewhere, curLogin is updated
     * and the page reloads once.
     */
    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }

        super.onResume();

        boolean prefLogin = AppPreferences.isLogin(BaseActivity.this);

        LogHelper.logMessage("WebTrace", "login onResume>curLogin1=" + curLogin + "/PrefLogin=" + prefLogin);
        if (curLogin != prefLogin) {
            curLogin = prefLogin;
            reloadPage();
        }

        LogHelper.logMessage("WebTrace", "login onResume>curLogin2=" + curLogin + "/PrefLogin=" + prefLogin);
    }

    /**
     * The WebView is destroyed only when the activity is finishing, so a screen that is merely
     * stopped keeps its page.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (webView != null && isFinishing()) {
            webView.destroy();
        }
    }

    public void hideLoading() {
        if (loadingDialog == null) {
            return;
        }

        loadingDialog.dismiss();
    }

    public void hideNavi() {
        naviController.setEnabledAndExpand(false);
    }

    public void setOnMainHost(boolean val) {
        onMainHost = val;
    }

    /**
     * Instead of replacing the content, the layout is inflated and added on top of the decor root,
     * after any previous overlay is removed. removeCustomContent and the back press take it away.
     * The View overloads pass straight to the normal behaviour.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (inflatedContentView != null) {
            rootView.removeView(inflatedContentView);
        }
        inflatedContentView = LayoutInflater.from(this).inflate(layoutResID, null);
        rootView.addView(inflatedContentView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /**
     * Selects the layout setup in setupByScreenType; PUSH_NOTIFY and SETTING share one case.
     */
    enum ScreenType {
        SUB, HOME, PUSH_NOTIFY, LOGIN, SETTING, POPUP
    }

    /**
     * Black backdrop for full-screen video. Its onTouchEvent always returns true, so every touch
     * that reaches it stops there.
     */
    static class TouchBlockingLayout extends FrameLayout {
        public TouchBlockingLayout(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

}

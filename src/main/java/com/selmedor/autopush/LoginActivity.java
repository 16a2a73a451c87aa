/*
 * Hosts the login web page and answers the custom-scheme addresses that page navigates to.
 * onCreate picks the first page from the intent's data string or from its type, url and linkUrl
 * extras, and sets cookies before a login page loads. shouldHandleUrl intercepts biometry
 * requests, which show dialogs or start biometric authentication and answer the page through
 * javascript: calls. It also intercepts the login success address, which stores member, push,
 * cookie and auto-login settings and then finishes with RESULT_OK. onAgreementChecked asks the
 * server whether push consent is still needed and shows the consent dialog.
 */
package com.selmedor.autopush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.response.AppUpdateResponse;
import app.response.Response;
import app.util.AppUtil;
import app.util.CryptoUtil;
import app.util.LinkHandler;
import app.util.LogHelper;

import ui.dialog.AgreeDialog;
import ui.dialog.OneButtonDialog;
import ui.dialog.TwoButtonDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LoginActivity extends BaseActivity {
    private final String tag = "LoginActivity";
    /**
     * Set in onCreate to the newest instance. The success branch reads biometryUserId through this
     * field, so a login screen must have been created before a success address arrives.
     */
    public static Context activityInstance;
    private AgreeDialog agreeDialog;
    /**
     * Compared by exact equality, so a getType address carrying any extra text is not treated as a
     * type query.
     */
    public final String biometryTypeUrl = "auto://biometry?action=getType";
    public final String biometryStartWithIdUrl = "auto://biometry?action=start&id=";
    public final String biometryStartUrl = "auto://biometry?action=start";
    public final String biometryLaterUrl = "auto://biometry?action=later";
    /**
     * Holds the id from the last start&id= address; the later and success branches read it
     * afterwards.
     */
    public String biometryUserId = "";

    public LoginActivity() {
    }

    @Override
    protected void onPageLoading(WebView view, String url, Bitmap favicon) {
        this.setNaviShown(true);
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        LogHelper.logMessage("DebugTag", "login-onPageFinished>" + url);
    }

    /**
     * Holds the auto-login choice from the last success address; it also decides whether the
     * partner cookie is kept or cleared.
     */
    boolean autoLogin2 = false;

    private static String toJsStringLiteralContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    @Override
    protected boolean shouldHandleUrl(WebView view, String url) {
        LogHelper.logMessage("LoginActivity", ">>login url=" + url);

        Uri uri = null;

        // Uri.parse throws on a null url, so a null address is reported as handled before any
        // url.equals call.
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException ex) {

            return true;
        }

        String path = uri.getPath();

        if (url.equals(biometryTypeUrl)) {

            try {


                // The status is read again for each branch. Status 0 offers enrollment and answers
                // the page true on confirm. Statuses 1 and 3 answer false once their notice is
                // dismissed. Any other status shows nothing and sends the page no answer.
                if (AppUtil.getBiometricStatus(this) == 0) {
                    TwoButtonDialog dialog = new TwoButtonDialog(this, "안내", getString(R.string.enroll_biometric_login),
                            "취소", "확인");
                    // Only the second (confirm) button reports true; no listener is set on the
                    // cancel button here.
                    dialog.setButton2Listener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            loadPage("javascript:checkBiometryType('" + true + "')");
                        }
                    });
                    dialog.show();


                } else if (AppUtil.getBiometricStatus(LoginActivity.this) == 1) {
                    OneButtonDialog dialog = new OneButtonDialog(LoginActivity.this, "알림", "이 기기에서는" +
                            " 생체 인식 기능을 사용할 수 없습니다.", "확인");
                    dialog.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            loadPage("javascript:checkBiometryType('" + false + "')");
                        }
                    });
                    dialog.show();

                } else if (AppUtil.getBiometricStatus(LoginActivity.this) == 3) {


                    OneButtonDialog dialog = new OneButtonDialog(this,
                            getString(R.string.request_biometric_info_registration_title),
                            getString(R.string.request_biometric_info_registration_message),
                            "확인");
                    dialog.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            loadPage("javascript:checkBiometryType('" + false + "')");
                        }
                    });
                    dialog.show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return true;
        } else if (url.startsWith(biometryStartWithIdUrl)) {
            try {


                // Example: the bare prefix with nothing after it has the same length as the
                // prefix, so it returns false.
                if (!url.contains("id=") || url.length() <= biometryStartWithIdUrl.length()) {
                    return false;
                }

                // Takes everything after the first "id=", so "…start&id=abc" gives "abc". The
                // value is not URL-decoded.
                biometryUserId = url.substring(url.indexOf("id=") + 3);

                if (!TextUtils.isEmpty(biometryUserId)) {
                    AppUtil.authenticateBiometric(view, this, biometryUserId, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return true;

        } else if (url.startsWith(biometryStartUrl)) {
            try {



                // Runs only when an earlier success enabled biometric login and an id is stored
                // under this preference; the success branch stores an encrypted id there.
                if (AppPreferences.getBiometricLoginEnabled(LoginActivity.this) &&
                        !TextUtils.isEmpty(AppPreferences.getBiometryUserId(LoginActivity.this))) {

                    AppUtil.authenticateBiometric(view, this,
                            AppPreferences.getBiometryUserId(LoginActivity.this), 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        } else if (url.startsWith(biometryLaterUrl)) {

            try {

                // Acts only after a start&id= request has set biometryUserId. It reports 'false'
                // to the page with the escaped id, then closes with RESULT_OK.
                if (!TextUtils.isEmpty(biometryUserId)) {

                    LogHelper.logMessage("POSTPONE_BIOMETRIC_LOGIN_SCHEME :::::: biometryUserId : ", biometryUserId);
                    loadPage("javascript:biometryResult('" + toJsStringLiteralContent(biometryUserId) + "', 'false')");
                    setResult(RESULT_OK);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        } else if (url.startsWith("carportallogin://success")) {
            LogHelper.logMessage("LoginActivity", "url=" + url);
            AppPreferences.setSucceedLoginBefore(this, true);
            String id = uri.getQueryParameter("memberID");
            String memberSeq = uri.getQueryParameter("memberSeq");

            // Push registration needs both a member sequence and a push id. Without either one,
            // none of the push requests or push flags below are set.
            if (!TextUtils.isEmpty(memberSeq) && !TextUtils.isEmpty(AppPreferences.getPushId(this))) {
                NetworkManager.getInstance().requestPushDeviceMember(this, memberSeq, AppPreferences.getPushId(this), "BN");
                AppPreferences.setMemberSeq(this, memberSeq);
                NetworkManager.getInstance().requestPushConfigSave(this, memberSeq,
                        AppPreferences.getPushId(this), "B", null, null);
                AppPreferences.setPushCommentNoti(this, true);
                // The second config save runs 500 ms later. It reads memberSeq back from
                // preferences, which was written just above.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().requestPushConfigSave(LoginActivity.this,
                                AppPreferences.getMemberSeq(LoginActivity.this),
                                AppPreferences.getPushId(LoginActivity.this), "N", null, null);
                        AppPreferences.setPushMessageNoti(LoginActivity.this, true);
                    }
                }, 500);
            }

            // Only the exact string "true" turns auto-login on; a missing parameter counts as
            // false.
            autoLogin2 = "true".equals(uri.getQueryParameter("autoLogin"));
            AppPreferences.setAutoLogin(this, autoLogin2);
            boolean saveId = "true".equals(uri.getQueryParameter("saveId"));
            AppPreferences.setSaveId(this, saveId);
            // The member id is kept only when saveId is set; otherwise the stored id is cleared to
            // an empty string.
            if (saveId) {
                AppPreferences.setId(this, id);
            } else {
                AppPreferences.setId(this, "");
            }

            String redirectUrl = uri.getQueryParameter("redirectUrl");
            // Only a service address is loaded, and the subType handling below runs only in that
            // case.
            if (AppUtil.isServiceUrl(redirectUrl)) {
                loadPage(redirectUrl);
                String subIntentType = getIntent().getStringExtra("subType");
                if (!TextUtils.isEmpty(subIntentType)) {

                    // PopupActivity starts login with subType intentLogin. With auto-login off
                    // this screen closes at once. With auto-login on it closes only after saving
                    // cookies, and only if a session cookie exists.
                    if (subIntentType.equals("intentLogin") && autoLogin2 == false) {
                        finish();
                    } else if (subIntentType.equals("intentLogin") && autoLogin2 == true) {
                        String cookie = CookieManager.getInstance().getCookie("app.carportal.example");
                        if (cookie != null) {
                            String[] arrIndex = cookie.split("; ");
                            AppPreferences.setCookie(LoginActivity.this, cookie);
                            String cookieArr = CookieManager.getInstance().getCookie(".carportal.example");
                            AppPreferences.setPartnerCookie(LoginActivity.this, cookieArr);
                            AppPreferences.setAutoLogin(LoginActivity.this, true);


                            finish();
                        }
                    }
                    // Setting the flag to Y makes PopupActivity reload its page in its next
                    // onResume.
                    AppPreferences.setReloadFlag(LoginActivity.this, "Y");
                }
            }
            try {

                // Turns a recorded biometric success into enabled biometric login, then clears the
                // success flag, so the id is encrypted and stored once per authentication.
                if (AppPreferences.getBiometricAuthSuccess(this)) {

                    AppPreferences.setBiometricLoginEnabled(LoginActivity.this, true);


                    // the id is taken from the most recently created login screen
                    if (!TextUtils.isEmpty(((LoginActivity) activityInstance).biometryUserId)) {
                        String encryptId = CryptoUtil.encrypt(this, ((LoginActivity) activityInstance).biometryUserId);

                        if (!TextUtils.isEmpty(encryptId)) {
                            AppPreferences.setBiometryUserId(this, encryptId);
                            LogHelper.logMessage("encrypted_Id : ", encryptId);
                        }
                    }
                    AppPreferences.setBiometricAuthSuccess(this, false);

                }
                String cookie = CookieManager.getInstance().getCookie("app.carportal.example");
                LogHelper.logMessage("LoginActivity", "login-----process---cookie=" + (cookie != null));
                // Without a session cookie nothing is saved here and the screen stays open.
                if (cookie != null) {
                    AppPreferences.setCookie(this, cookie);
                    String cookieArr = CookieManager.getInstance().getCookie(".carportal.example");
                    AppPreferences.setPartnerCookie(this, cookieArr);
                    if (autoLogin2 == true) {
                        AppPreferences.setAutoLogin(this, true);
                    } else {
                        // Without auto-login the partner cookie is blanked, so only the main
                        // cookie is kept.
                        AppPreferences.setAutoLogin(this, false);
                        AppPreferences.setPartnerCookie(this,"");
                    }
                    LogHelper.logEvent("Login>set session/autologin=" + AppPreferences.getAutoLogin(this));
                    setResult(RESULT_OK);
                    finish();
                    // finish() does not end this method, so the alert is still shown. It uses the
                    // home screen's context because this screen is closing.
                    if (!TextUtils.isEmpty(url) && url.contains("alertMessage")) {

                        if (HomeActivity.homeContext != null) {

                            try {
                                // The whole url is decoded before alertMessage is read. A null
                                // homeContext skips the alert entirely.
                                String decodedUrl = URLDecoder.decode(url, "utf8");
                                uri = Uri.parse(decodedUrl);
                                String alertMessage = uri.getQueryParameter("alertMessage");

                                LogHelper.logMessage("LoginActivity", ":::::: Login Success :::::: alertMessage : " + alertMessage);

                                if (!TextUtils.isEmpty(alertMessage)) {

									new AlertDialog.Builder(HomeActivity.homeContext)
									.setMessage(alertMessage)
									.setPositiveButton("확인", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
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
            return false;
        } else if (url.startsWith("http") || url.startsWith("https")) {
            return false;
        } else {
            // Any address that is neither a known scheme nor http(s) is passed to LinkHandler
            // instead of being handled by the WebView.
            LinkHandler.openExternalLink(this, url);
            return true;
        }
    }

	@Override
	protected void onAgreementChecked()
	{
		// Returns unless this screen is on top, so a login screen in the background shows no
		// consent dialog.
		if(isTopActivity("com.selmedor.autopush.LoginActivity") == false)
		{
			return;
		}

		String pushId = AppPreferences.getPushId(LoginActivity.this);

		NetworkManager nm = NetworkManager.getInstance();
		nm.requestAppUpdateCheck(getApplicationContext(), pushId, new NetworkManager.ResponseListener()
		{
			@Override
			public void onSuccess(int reqUrl, Response response)
			{
				AppUpdateResponse appUpdateResponse = (AppUpdateResponse) response;
				// No dialog is shown when the server reports Y or a choice is already recorded
				// locally. Both listener methods record the choice, so later checks stop here.
				if("Y".equals(appUpdateResponse.getPushAgreeFlag()) || AppPreferences.getPushConfirmN(LoginActivity.this) != false)
				{
					return;
				}

				agreeDialog = AgreeDialog.getInstance();
				// The isVisible check keeps the dialog from being added again while it is already
				// showing.
				if(agreeDialog.isVisible() == false)
				{
					agreeDialog.setCancelable(false);
					agreeDialog.setListener(new AgreeDialog.AgreeListener()
					{
						@Override
						public void onAgree()
						{
							// Agreeing stores push type 1 and registers the device with "W".
							// Declining stores 0 and sends "w". Both record that the choice was
							// made, and both skip the device request when there is no push id.
							AppPreferences.setPushFirstSet(LoginActivity.this, true);
							AppPreferences.setPushConfirmN(LoginActivity.this, true);
							AppPreferences.setPushType(LoginActivity.this, 1);
							String pushId = AppPreferences.getPushId(LoginActivity.this);
							if(pushId != null && !pushId.equals(""))
							{
								AppPreferences.setPushInitSended(LoginActivity.this, true);
								NetworkManager.getInstance().requestPushDeviceSet(LoginActivity.this, pushId, "W");
							}
						}

						@Override
						public void onNotAgree()
						{
							AppPreferences.setPushFirstSet(LoginActivity.this, true);
							AppPreferences.setPushConfirmN(LoginActivity.this, true);
							AppPreferences.setPushType(LoginActivity.this, 0);
							String pushId = AppPreferences.getPushId(LoginActivity.this);
							if(pushId != null && !pushId.equals(""))
							{
								AppPreferences.setPushInitSended(LoginActivity.this, true);
								NetworkManager.getInstance().requestPushDeviceSet(LoginActivity.this, pushId, "w");
							}
						}
					});
					// commitAllowingStateLoss lets the dialog be added even if the server reply
					// arrives after the activity's state was saved.
					getFragmentManager().beginTransaction().add(agreeDialog, "push_agree").commitAllowingStateLoss();
				}
			}

			@Override
			public void onFailure(int reqUrl, Response response)
			{
			}

			@Override
			public void onTimeout(int reqUrl)
			{
			}
		});

	}

    @Override
    protected void onPushReceived(Context context, Intent intent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 333, result 6000 is passed on to the caller and RESULT_OK closes the screen.
        // Any other result leaves the screen open.
        if (requestCode == 333) {
            if (resultCode == 6000) {

                setResult(6000);

                finish();
            } else if (resultCode == RESULT_OK) {

                finish();
            }


        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first and closes the screen only when that
        // history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logMessage(this.tag, ":::::: onCreate");

        super.onCreate(savedInstanceState);

        activityInstance = this;

        this.setupByScreenType(ScreenType.LOGIN);
        this.setNaviShown(true);
        this.setLeftMenuVisible(false);
        String type = this.getIntent().getStringExtra("type");
        String url;

        // An intent with data is handled only when it contains the browser-scheme address. The
        // redirectUrl prefix is cut off, a service address is loaded, and anything else closes the
        // screen. Data without that scheme loads nothing.
        if (getIntent().getDataString() != null) {
            if (getIntent().getDataString().contains("carportallogincar://browser")) {
                url = getIntent().getDataString().replace("carportallogincar://browser?redirectUrl=", "");
                if (AppUtil.isServiceUrl(url)) {
                    loadPage(url);
                } else {
                    finish();
                }
                AppPreferences.setReloadFlag(LoginActivity.this, "Y");
            }
        } else {
            if ("login".equalsIgnoreCase(type)) { //intentLogin인경우도 여기서 처리됨
                String regId = AppPreferences.getPushId(LoginActivity.this);
                LogHelper.logEvent("Login>regId>=" + regId);
                // The push id is set as a cookie before the login page loads, so it goes out with
                // the page's first request.
                CookieManager.getInstance().setCookie("app.carportal.example", "dasysMobileInfo=" + regId);
                if (AppPreferences.getSaveId(LoginActivity.this)) {
                    CookieManager.getInstance().setCookie(".carportal.example", "saveId=" + AppPreferences.getId(LoginActivity.this));
                }

                url = this.getIntent().getStringExtra("url");
                // A url extra that fails isOwnSiteUrl, or is missing, falls back to the default
                // login page.
                if (isOwnSiteUrl(url)) {
                    LogHelper.logMessage("DebugTag", "LoginActivity   loginUrl : " + url);
                    this.loadPage(url);
                } else {
                    this.loadPage("https://login.carportal.example/login?sReturnUrl=https://app.carportal.example/");
                }
            } else if (isOwnSiteUrl(this.getIntent().getStringExtra("linkUrl"))) {
                this.loadPage(this.getIntent().getStringExtra("linkUrl"));
            }
        }
    }

    /**
     * The url and linkUrl extras name a page of the app's own sites (service, login and partner
     * login pages); another app may start this screen with any address, which is not loaded.
     */
    private static boolean isOwnSiteUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // && binds tighter than ||, so a host ending in one of the three listed domains passes
        // only over https. A null url has no host, so the result then rests on isServiceUrl alone.
        return AppUtil.isServiceUrl(url) || host != null && url.startsWith("https://")
                && (host.endsWith(".carsite.example") || host.endsWith(".carportal.example") || host.endsWith(".vendor.example"));
    }
}

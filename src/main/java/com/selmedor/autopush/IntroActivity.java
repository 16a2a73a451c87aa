/*
 * Launch screen that checks the app with the server before handing off to HomeActivity. onCreate
 * sends an analytics event with the signing hash and device details, then checkAppInfo asks the
 * server to confirm the signing hash. A Y result, after an optional device check, leads to
 * checkPushAgreement, which either forces an update or shows the agreement date when asked and
 * then launches home through delayHandler. A failure or timeout in the first check shows a toast
 * and closes the screen.
 */
package com.selmedor.autopush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.util.AppUtils;
import app.util.LogHelper;

import app.response.AppUpdateResponse;
import app.response.Response;
import app.response.TextResponse;

public class IntroActivity extends Activity {
    private final String tag = IntroActivity.class.getSimpleName();
    /**
     * Guards delayHandler so that HomeActivity is started, and this screen finished, at most once.
     */
    private boolean handled = false;


    /**
     * Starts HomeActivity single-top with no transition animation and finishes this screen, so the
     * back button does not return to it.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!handled) {
                handled = true;
                Intent i = new Intent(IntroActivity.this, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    };




    /**
     * Sends the signing hash for confirmation, and a null response goes straight to home. With
     * code 1, a Y check result continues, any other non-null result shows the reinstall dialog,
     * and a null result does nothing. Any code other than 1 also does nothing, leaving this screen
     * open.
     */
    private void checkAppInfo() {

        NetworkManager.getInstance().requestNdefConfirm(this, AppUtils.getSigningHash(this), new NetworkManager.ResponseListener() {
            @Override
            public void onSuccess(int code, Response response) {

                LogHelper.logMessage("IntroActivity", "checkAppInfo :::::: onResponseSucess");

                if (response == null) {
                    scheduleHomeLaunch();
                    return;
                }
                TextResponse result = (TextResponse) response;
                LogHelper.logMessage("IntroActivity", "ResponseAppInfoCheck : " + result.getCheckResult());

                String ndefCheck = result.getCheckResult();
                if (result.getCode() == 1) {
                    if (ndefCheck != null) {
                        if ("Y".equalsIgnoreCase(ndefCheck)) {

                            //기기명칭 체크
                            String deviceName = AppUtils.getManufacturer();
                            try {

                                // For example, the list A|B splits into two names, and a device
                                // whose AppUtils.getManufacturer value is B passes. An exception
                                // here, such as a null model list, skips the device check and
                                // continues to checkPushAgreement.
                                String[] modelList = result.getModelList().split("\\|");
                                if (AppUtils.isNativeReady() && modelList.length > 0) {
                                    String nativeModel = "";
                                    for (int idx = 0; idx < modelList.length; idx++) {
                                        if (modelList[idx].equals(deviceName)) {
                                            nativeModel = getString(R.string.eel);
                                            break;
                                        }
                                    }

                                    // Stays empty unless some list entry matched. The close dialog
                                    // then stops the flow before the agreement check.
                                    if (nativeModel.equals("")) {
                                        AppUtils.createCloseDialog(IntroActivity.this).show();
                                        return;
                                    }
                                }

                            } catch (Exception e) {
                                e.toString();
                            }
                            checkPushAgreement();

                        } else {
                            AppUtils.createReinstallDialog(IntroActivity.this).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, Response response) {
                // Failure and timeout both end the intro with a toast, so home is not reached.
                Toast.makeText(IntroActivity.this, getString(R.string.fail_network_with_server), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onTimeout(int code) {
                Toast.makeText(IntroActivity.this, getString(R.string.fail_network_with_server), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Reads the url extra of the launch intent. Code 2 shows the forced update dialog and never
     * goes home. Any other code shows the agreement date when url is checkPushAllow and the date
     * is not 0000-00-00, then schedules home. Failures and timeouts do nothing and leave this
     * screen open.
     */
    private void checkPushAgreement() {
        final String url = getIntent().getStringExtra("url");

        String pushRegId = AppPreferences.getPushId(IntroActivity.this);

        NetworkManager.getInstance().requestAppUpdateCheck(getApplicationContext(), pushRegId, new NetworkManager.ResponseListener() {
            @Override
            public void onSuccess(int code, Response response) {

                AppUpdateResponse result = (AppUpdateResponse) response;

                if (result.getCode() == 2) {
                    showUpdateDialog();

                } else {

                    if (url != null && "checkPushAllow".equals(url)) {
                        String agreeDate = result.getAgreeDate();

                        if (agreeDate != null && !agreeDate.equals("0000-00-00")) {

                            String confirmMsg = getString(R.string.push_agree_info_message, agreeDate);

                            TextView textView = (TextView) View.inflate(IntroActivity.this, R.layout.text_view, null);
                            textView.setText(Html.fromHtml(confirmMsg));
                            AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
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


                    // Runs whether or not the date dialog was shown.
                    scheduleHomeLaunch();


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

    private void scheduleHomeLaunch() {

        // Even with zero delay the message is queued, so the launch runs after the current
        // callback returns and always passes the handled guard.
        delayHandler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Empty or null fields are sent as empty strings. The tracker is looked up by casting the
     * application to AutoApp. Any exception, including a failed cast, is printed and the event is
     * dropped.
     */
    protected static void sendTrackingEvent(String category, String action, String label, Activity activity) {
        try {

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(TextUtils.isEmpty(category) ? "" : category)
                    .setAction(TextUtils.isEmpty(action) ? "" : action)
                    .setLabel(TextUtils.isEmpty(label) ? "" : label);

            Tracker t = ((AutoApp) activity.getApplication()).getTracker(AutoApp.TrackerName.APP_TRACKER);
            t.send(eventBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable. The only way out is confirm, which opens the store page (when the device has
     * a store) and finishes this screen. Nothing is shown while finishing.
     */
    private void showUpdateDialog() {

        if (!isFinishing()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.app_update_message));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.app_update_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.selmedor.autopush"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Runs after the store attempt whether or not it succeeded.
                    finish();
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.notification));
            alertDialog.show();
        }
    }

    /**
     * Sends the tracking event first, then starts the server check, then makes the window
     * fullscreen; every later step is driven by the check's callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogHelper.logMessage("IntroActivity", ":::::: onCreate");
        super.onCreate(savedInstanceState);

        try {

            sendTrackingEvent("Signed HashKey", AppUtils.getSigningHash(this), "modelName : " + Build.MODEL + "/ osVer : " + Build.VERSION.RELEASE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkAppInfo();
        //landing화면 전체화면 설정
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}

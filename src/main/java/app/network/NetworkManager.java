/*
 * Builds the app's HTTP calls to its backend and starts one RequestThread per call, tagging each
 * with an integer request code. GET requests pass the shared responseParser, which turns the body
 * into a response class chosen by that code. POST form and multipart requests carry no parser and
 * are parsed inside RequestThread instead. Callers either supply a ResponseListener or get an
 * inline listener that only logs, and for the init call also resets a stored preference. Callbacks
 * arrive through a Handler that RequestThread creates on the calling thread, so these methods must
 * be called from a thread that has a Looper.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.text.TextUtils;

import app.preferences.AppPreferences;
import app.response.AppUpdateResponse;
import app.response.ErrorResponse;
import app.response.InfoResponse;
import app.response.JsonResponse;
import app.response.ListResponse;
import app.response.RawResponse;
import app.response.Response;
import app.response.TextResponse;
import app.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetworkManager {

    private final String tag = "NetworkManager";
    /**
     * Created on the first getInstance call and reused after that.
     */
    static NetworkManager instance = null;

    /**
     * Handed to every RequestThread. While it is null or a single character, RequestThread sends
     * an "Android <release> <model>" User-Agent instead.
     */
    private String userAgent = null;

    /**
     * Target of the multipart POST built by uploadImages.
     */
    public final String imageUploadUrl = "https://auto.pricecompare.example/action/image.action.php";

    /**
     * Shared parser for the GET requests made here. RequestThread.run calls it through
     * parseResponse on the request thread, so responses are built off the calling thread and
     * delivered later by the Handler. The request code alone picks the response class; for
     * example, requestNdefConfirm's code 8 yields a TextResponse read from the body stream.
     */
    RequestThread.ResponseParser responseParser = new RequestThread.ResponseParser() {
        @Override
        public Response parse(HttpEntity entity, int requestCode) {
            Response result = null;
            try {
                // typed results are only handed back once fully parsed
                switch (requestCode) {
                    case 7:
                        AppUpdateResponse appUpdateResponse = new AppUpdateResponse();

                        appUpdateResponse.setRequestCode(requestCode);
                        appUpdateResponse.read(entity.getContent());
                        // Result code 0 is what ResponseHandler treats as success, so a fully
                        // parsed body goes to onSuccess.
                        appUpdateResponse.setResultCode(0);
                        result = appUpdateResponse;
                        break;

                    case 8:
                        TextResponse textResponse = new TextResponse();

                        textResponse.setRequestCode(requestCode);
                        textResponse.read(entity.getContent());
                        textResponse.setResultCode(0);
                        result = textResponse;
                        break;

                    case 1:
                        JsonResponse jsonResponse = new JsonResponse();

                        jsonResponse.setRequestCode(requestCode);
                        jsonResponse.parse(entity.getContent());
                        jsonResponse.setResultCode(0);
                        result = jsonResponse;
                        break;

                    case 2:
                        ListResponse listResponse = new ListResponse();

                        listResponse.setRequestCode(requestCode);
                        listResponse.parse(entity.getContent());
                        listResponse.setResultCode(0);
                        result = listResponse;
                        break;

                    case 3:
                        RawResponse rawResponse = new RawResponse();

                        rawResponse.setRequestCode(requestCode);
                        rawResponse.parse(entity.getContent());
                        rawResponse.setResultCode(0);
                        result = rawResponse;
                        break;

                    case 4:
                        InfoResponse infoResponse = new InfoResponse();

                        infoResponse.setRequestCode(requestCode);
                        infoResponse.parse(entity.getContent());
                        infoResponse.setResultCode(0);
                        result = infoResponse;
                        break;

                    // Here result is assigned before the body is read; a read failure clears it
                    // below, so the listener gets an ErrorResponse.
                    default:
                        result = new Response();

                        result.setRequestCode(requestCode);
                        result.setResultCode(0);
                        // The whole body is decoded as UTF-8 text and stored as data. Request
                        // codes 5, 9 and 16 sent as GET from this class land here.
                        result.setData(EntityUtils.toString(entity, "utf-8"));
                }

            }  catch (ParseException e) {
                // For the typed cases result is still null at this point, because each case
                // assigns it last, so the check below substitutes an ErrorResponse.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null means a branch threw before assigning result or the body read failed, so the
            // listener still gets an ErrorResponse instead of nothing.
            if (result == null){
                result = new ErrorResponse(requestCode);
            }
            return result;
        }
    };

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    /**
     * Callbacks run on the thread that constructed the RequestThread. onSuccess receives result
     * code 0 and onFailure receives result code -1. onTimeout fires only for result code -999, and
     * any other result code reaches none of the three.
     */
    public interface ResponseListener {

        public void onSuccess(int requestCode, Response result);
        public void onFailure(int requestCode, Response result);
        public void onTimeout(int requestCode);
    }

    /**
     * Asks the server to confirm the ndef value. Uri.Builder percent-encodes kind and code, so
     * ndef may contain any characters. Request code 8 makes responseParser read the reply into a
     * TextResponse.
     */
    public void requestNdefConfirm(Context context, String ndef, ResponseListener listener) {
        Uri.Builder builder = Uri.parse("https://autoapi.pricecompare.example/v1/S/cfmNdef/").buildUpon();
        builder.appendQueryParameter("kind", "auto");
        builder.appendQueryParameter("code", ndef);

        RequestThread thread = new RequestThread(8, builder.toString(), userAgent, listener, responseParser);
        thread.start();
    }

    /**
     * Sends the installed versionName and deviceId for an update check, and code 7 makes the reply
     * an AppUpdateResponse. The query is built by string concatenation rather than Uri.Builder, so
     * both values go into the URL unencoded and must already be URL-safe.
     */
    public void requestAppUpdateCheck(Context context, String deviceId, ResponseListener listener) {
        String appVer;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, "0.0.0" is sent as the version so the check still runs.
            appVer = "0.0.0";
        }

        RequestThread thread = new RequestThread(7, "https://auto.pricecompare.example/api/appCompulsionUpdateCheck.php?appVersion=" + appVer + "&deviceId=" + deviceId, userAgent, listener, responseParser);
        thread.start();
    }

    /**
     * Posts the old and new device IDs as a UTF-8 form. Code 6 makes RequestThread parse the reply
     * as a PushResultResponse. ResponseHandler.dispatch then turns result code 0 into a local
     * "checkagree" broadcast with an isNew extra instead of posting a message to this listener.
     */
    public void requestDeviceRefresh(final Context context, String oldDeviceId, String newDeviceId) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("deviceID", oldDeviceId));
        params.add(new BasicNameValuePair("newDeviceID", newDeviceId));

        RequestThread thread = new RequestThread(6, "https://auto.pricecompare.example/api/pushDeviceRefreshSet.php", params, userAgent, new ResponseListener() {

            @Override
            public void onTimeout(int requestCode) {
                LogHelper.logWarning(tag, ":::::: requestDeviceRefresh timeout");
            }

            @Override
            public void onSuccess(int requestCode, Response result) {
                LogHelper.logEvent("requestDeviceRefresh :::::: success : " + result.getData());
            }

            @Override
            public void onFailure(int requestCode, Response result) {
                LogHelper.logWarning(tag, "requestDeviceRefresh :::::: fail :::::: result : " + result);
            }
        });

        thread.start();
    }

    /**
     * Sends params and files as one multipart POST with code 9, which RequestThread parses into an
     * UploadResponse. A "rslt" of true gives result code 0 plus the "src" string; false gives -1
     * and therefore onFailure.
     */
    public void uploadImages(ResponseListener listener, ArrayList<NameValuePair> params, List<File> fileList) {

        // The default Action field is added only when params is null. A caller passing its own
        // list must include any Action entry itself.
        if (params == null) {
            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Action", "androidUpload"));
        }
        RequestThread thread = new RequestThread(9, imageUploadUrl, params, fileList, userAgent, listener);
        thread.start();
    }

    /**
     * Saves push settings by GET. memberSeq and both times are left out of the query when null or
     * empty, while deviceID and deviceSet are always appended. Code 16 falls into responseParser's
     * default case, so onSuccess logs the raw body text.
     */
    public void requestPushConfigSave(Context context, String memberSeq, String deviceId, String deviceSet, String deviceTimeStart, String deviceTimeEnd) {
        // push config save
        Uri.Builder builder = Uri.parse("https://auto.pricecompare.example/api/pushConfigDeviceSave.php").buildUpon();
        if(!TextUtils.isEmpty(memberSeq))
            builder.appendQueryParameter("memberSeq", memberSeq);
        builder.appendQueryParameter("deviceID", deviceId);
        builder.appendQueryParameter("deviceSet", deviceSet);
        if(!TextUtils.isEmpty(deviceTimeStart))
            builder.appendQueryParameter("deviceTimeStart", deviceTimeStart);
        if(!TextUtils.isEmpty(deviceTimeEnd))
            builder.appendQueryParameter("deviceTimeEnd", deviceTimeEnd);

        LogHelper.logMessage(tag, ":::::: requestPushConfigSave :::::: " + builder.toString());

        RequestThread thread = new RequestThread(16, builder.toString(), userAgent, new ResponseListener() {
            @Override
            public void onTimeout(int requestCode) {
                LogHelper.logWarning(tag, ":::::: requestPushConfigSave timeout");

            }

            @Override
            public void onSuccess(int requestCode, Response result) {
                LogHelper.logEvent("requestPushConfigSave :::::: success : " + result.getData());

            }

            @Override
            public void onFailure(int requestCode, Response result) {
                LogHelper.logWarning(tag, "requestPushConfigSave :::::: fail :::::: result : " + result);

            }
        }, responseParser);

        thread.start();
    }

    /**
     * Registers the device for a member by GET, sending the app versionName with "0.0.0" as the
     * fallback. Its code 9 matches uploadImages, but because this is a GET the reply goes through
     * responseParser's default case as plain text. The UploadResponse parsing applies only to
     * POSTs with code 9.
     */
    public void requestPushDeviceMember(Context context, String memberSeq, String deviceId, String deviceSet) {

        String appVer;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logWarning(tag, e.getMessage());
            appVer = "0.0.0";
        }
        // push device member
        Uri.Builder builder = Uri.parse("https://auto.pricecompare.example/api/pushDeviceMember.php").buildUpon();
        builder.appendQueryParameter("memberSeq", memberSeq);
        builder.appendQueryParameter("deviceID", deviceId);
        builder.appendQueryParameter("deviceSet", deviceSet);
        builder.appendQueryParameter("deviceOS", "2");
        builder.appendQueryParameter("deviceVer", appVer);

        LogHelper.logMessage(tag, ":::::: requestPushDeviceMember :::::: " + builder.toString());

        RequestThread thread = new RequestThread(9, builder.toString(), userAgent, new ResponseListener() {
            @Override
            public void onTimeout(int requestCode) {
                LogHelper.logWarning(tag, ":::::: requestPushDeviceMember timeout");

            }

            @Override
            public void onSuccess(int requestCode, Response result) {
                LogHelper.logEvent("requestPushDeviceMember :::::: success : " + result.getData());

            }

            @Override
            public void onFailure(int requestCode, Response result) {
                LogHelper.logWarning(tag, "requestPushDeviceMember :::::: fail :::::: result : " + result);

            }
        }, responseParser);

        thread.start();
    }

    /**
     * Sends the initial push setup by GET together with fixed defaults: the settings "b", "n" and
     * "m", and a default time start of "23:00" and end of "08:00". Code 5 is parsed as plain text
     * by responseParser's default case.
     */
    public void requestPushDeviceSet(final Context context, String deviceId, String deviceSet) {

        String appVer;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logWarning("DEV", e.getMessage());
            appVer = "0.0.0";
        }
        // push device set
        Uri.Builder builder = Uri.parse("https://auto.pricecompare.example/api/pushDeviceInitSet.php").buildUpon();
        builder.appendQueryParameter("deviceID", deviceId);
        builder.appendQueryParameter("deviceSet", deviceSet);
        builder.appendQueryParameter("deviceOS", "2");
        builder.appendQueryParameter("deviceVer", appVer);
        // push config setting
        builder.appendQueryParameter("defaultBbSet", "b");
        builder.appendQueryParameter("defaultNnSet", "n");
        builder.appendQueryParameter("defaultMmSet", "m");
        builder.appendQueryParameter("defaultTimeStart", "23:00");
        builder.appendQueryParameter("defaultTimeEnd", "08:00");


        LogHelper.logMessage(tag, ":::::: requestPushDeviceSet :::::: " + builder.toString());

        RequestThread thread = new RequestThread(5, builder.toString(), userAgent, new ResponseListener() {
            @Override
            public void onTimeout(int requestCode) {
                // Both timeout and failure set the pushInitSended preference back to false, so the
                // stored flag does not claim the setup was sent. Success leaves the flag
                // untouched.
                AppPreferences.setPushInitSended(context, false);

                LogHelper.logWarning(tag, ":::::: requestPushDeviceSet timeout");
            }

            @Override
            public void onSuccess(int requestCode, Response result) {
                LogHelper.logEvent("requestPushDeviceSet :::::: success : " + result.getData());

            }

            @Override
            public void onFailure(int requestCode, Response result) {
                LogHelper.logEvent("requestPushDeviceSet :::::: fail : " + result.getData());
                AppPreferences.setPushInitSended(context, false);

            }
        }, responseParser);

        thread.start();
    }
}

/*
 * Runs one HTTP request on its own thread and reports the outcome back through a Handler. The
 * constructor used picks the mode: GET with a pluggable ResponseParser, a form POST, or a
 * multipart POST with files. run() executes the request and turns the entity into a Response, via
 * the parser for GET and via parseResult for POSTs. It then hands the Response to
 * ResponseHandler.dispatch, which either broadcasts (request code 6) or posts a message whose what
 * is the result code. The Handler binds to the constructing thread, so construct the thread on one
 * with a Looper; the listener runs there.
 */
package app.network;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmedor.autopush.AutoApp;

import app.network.NetworkManager.ResponseListener;
import app.response.ErrorResponse;
import app.response.NetworkErrorResponse;
import app.response.PushResultResponse;
import app.response.Response;
import app.response.UploadResponse;
import app.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.james.mime4j.util.CharsetUtil;
import org.json.JSONException;
import org.json.JSONObject;

class RequestThread extends Thread {

    /**
     * Created in every RequestThread constructor, so it binds to the constructing thread's Looper.
     * The request thread calls dispatch, and handleMessage later runs on that Looper thread.
     */
    public class ResponseHandler extends Handler {

        /**
         * Set by dispatch just before the message is posted and read in handleMessage. run
         * dispatches once per request, so this holds that request's listener.
         */
        ResponseListener listener;

        public void dispatch(ResponseListener listener, Response result){
            this.listener = listener;

            // Request code 6 never posts a message. A result code of 0 is cast to
            // PushResultResponse and announced as a local "checkagree" broadcast carrying isNew;
            // any other result code for request 6 produces no callback at all.
            if (result.getRequestCode() == 6){
                if (result.getResultCode() == 0){
                    PushResultResponse pushResultResponse = (PushResultResponse) result;
                    Intent intent = new Intent("com.selmedor.autopush.checkagree");
                    if(pushResultResponse.isNew()){
                        intent.putExtra("isNew", true);
                    }else{
                        intent.putExtra("isNew", false);
                    }
                    LocalBroadcastManager.getInstance(AutoApp.instance).sendBroadcast(intent);
                }
            }else{
                // what carries the result code, arg1 the request code and obj the Response. For
                // example, a parsed TextResponse for code 8 becomes what 0 and arg1 8, and reaches
                // onSuccess.
                obtainMessage(result.getResultCode(), result.getRequestCode(), 0, result).sendToTarget();
            }
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Only 0, -1 and -999 are handled; a message with any other what is ignored.
            switch (msg.what) {
                case 0: // 성공

                    listener.onSuccess(msg.arg1, (Response) msg.obj);
                    break;

                case -1: // 실패
                    listener.onFailure(msg.arg1, (Response) msg.obj);
                    break;

                case -999: // 타임아웃
                    listener.onTimeout(msg.arg1);
                    break;
            }
        }
    }

    /**
     * Set by whichever constructor is used and switched on in run().
     */
    int requestType = 0;
    // 0 이면 get
    // 1 이면 post
    // 2 이면 post multipart
    final int requestCode;
    final String url;
    /**
     * Raw lists. params must hold NameValuePair items and fileList must hold File items, as the
     * casts in the POST helpers require.
     */
    final List params;
    final List fileList;
    final String userAgent;
    final ResponseListener listener;
    final ResponseHandler handler;

    /**
     * Only the GET constructor sets it, and only parseResponse, on the GET path, reads it.
     */
    private ResponseParser parser;

    public RequestThread(int requestCode, String url, String userAgent, ResponseListener listener, ResponseParser parser) {
        this.requestCode = requestCode;
        this.url = url;
        this.params = null;
        this.fileList = null;
        this.userAgent = userAgent;
        this.listener = listener;
        this.handler = new ResponseHandler();
        this.parser = parser;
    }

    public RequestThread(int requestCode, String url, List params, String userAgent, ResponseListener listener) {
        this.requestType = 1;
        this.requestCode = requestCode;
        this.url = url;
        this.params = params;
        this.fileList = null;
        this.userAgent = userAgent;
        this.listener = listener;
        this.handler = new ResponseHandler();
    }

    public RequestThread(int requestCode, String url, List params, List fileList, String userAgent, ResponseListener listener) {
        this.requestType = 2;
        this.requestCode = requestCode;
        this.url = url;
        this.params = params;
        this.fileList = fileList;
        this.userAgent = userAgent;
        this.listener = listener;
        this.handler = new ResponseHandler();
    }

    /**
     * Builds a BROWSER_COMPATIBLE multipart body. Each param becomes a UTF-8 text part under its
     * own name, and every file is added as another part named "file", so two files give two "file"
     * parts. Only the connection timeout is set, to 30 seconds instead of the 10 used by the other
     * requests.
     */
    private HttpEntity postMultipart(String url, List params, List fileList) throws UnsupportedEncodingException, ClientProtocolException, IOException {

        AbstractHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setIntParameter("http.connection.timeout", 30 * 1000);

        HttpPost httpPost = new HttpPost(url);

        // A userAgent that is null or only one character long falls back to "Android <release>
        // <model>" built from Build.
        if (userAgent != null && userAgent.length() > 1) {
            httpPost.setHeader("User-Agent", userAgent);
        } else {
            httpPost.setHeader("User-Agent", "Android " + Build.VERSION.RELEASE + " " + Build.MODEL);
        }
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (params != null) {
            Iterator<NameValuePair> iter = params.iterator();
            while (iter.hasNext()) {

                NameValuePair element = iter.next();
                StringBody stringBody = new StringBody(element.getValue(), CharsetUtil.getCharset("utf-8"));
                multipartEntity.addPart(element.getName(), stringBody);
            }
        }
        if (fileList != null) {

            for (int cnt = 0; cnt < fileList.size(); cnt++) {

                multipartEntity.addPart("file", new FileBody((File) fileList.get(cnt)));

            }
        }

        httpPost.setEntity(multipartEntity);

        HttpResponse httpResponse = httpClient.execute(httpPost);
        return httpResponse.getEntity();

    }

    /**
     * Encodes params as a UTF-8 form body, with a 10-second connection timeout.
     */
    private HttpEntity postForm(String url, List params) throws UnsupportedEncodingException, ClientProtocolException, IOException {

        AbstractHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setIntParameter("http.connection.timeout", 10 * 1000);

        HttpPost httpPost = new HttpPost(url);
        if (userAgent != null && userAgent.length() > 1) {
            httpPost.setHeader("User-Agent", userAgent);
        } else {
            httpPost.setHeader("User-Agent", "Android " + Build.VERSION.RELEASE + " " + Build.MODEL);
        }
        httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

        HttpResponse httpResponse = httpClient.execute(httpPost);
        return httpResponse.getEntity();
    }

    /**
     * Used only for GET. It wraps the caller's parser so that a null from the parser still becomes
     * an ErrorResponse.
     */
    private Response parseResponse(HttpEntity entity, int requestCode){
        Response result = parser.parse(entity, requestCode);

        if (result == null){
            result = new ErrorResponse(requestCode);
        }
        return result;
    }
    /**
     * Parses POST replies by request code. For code 6, a JSON "result" of true marks the push
     * response as new; a missing, null or false "result" marks it not new, and both outcomes get
     * result code 0. Any other code reads and discards the body, so result stays null and an
     * ErrorResponse is returned. A JSON or IO error also leaves result null and ends the same way.
     */
    private Response parseResult(HttpEntity entity, int requestCode) {
        Response result = null;
        try {
            if (requestCode == 6) {

                String body = EntityUtils.toString(entity, "utf-8");
                try {
                    PushResultResponse pushResultResponse = new PushResultResponse();
                    pushResultResponse.setRequestCode(requestCode);
                    boolean rslt;
                    JSONObject reslt = new JSONObject(body);
                    if(reslt.isNull("result")){
                        rslt = false;
                    }else{
                        rslt = reslt.getBoolean("result");
                    }
                    if (rslt) {
                        pushResultResponse.setResultCode(0);
                        pushResultResponse.setNew(true);
                    } else {
                        pushResultResponse.setResultCode(0);
                        pushResultResponse.setNew(false);
                    }
                    result = pushResultResponse;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogHelper.logMessage("DEV", "post REQUEST_PUSH_DEVICE_REFRESH");
            } else if (requestCode == 9) {
                String res = EntityUtils.toString(entity, "utf-8");
                LogHelper.logMessage("DEV", "upload res="+res);

                try {
                    UploadResponse uploadResponse = new UploadResponse();
                    uploadResponse.setRequestCode(requestCode);
                    JSONObject item = new JSONObject(res);
                    // getBoolean throws JSONException when "rslt" is absent, as getString does for
                    // a missing "src". Either leaves result null, which yields an ErrorResponse. A
                    // false "rslt" gives result code -1, so onFailure fires.
                    if (item.getBoolean("rslt")) {
                        uploadResponse.setResultCode(0);
                        uploadResponse.setSrc(item.getString("src"));
                    } else {
                        uploadResponse.setResultCode(-1);
                    }
                    result = uploadResponse;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The body is read only to consume it; nothing is built from it.
                EntityUtils.toString(entity, "utf-8");

            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result == null){
            result = new ErrorResponse(requestCode);
        }
        return result;
    }

    /**
     * Plain GET with a 10-second connection timeout and the same User-Agent fallback as the POST
     * helpers.
     */
    private HttpEntity httpGet(String url) throws ClientProtocolException, IOException {

        AbstractHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setIntParameter("http.connection.timeout", 10 * 1000);

        HttpGet httpGet = new HttpGet(url);
        if (userAgent != null && userAgent.length() > 1) {
            httpGet.setHeader("User-Agent", userAgent);
        } else {
            httpGet.setHeader("User-Agent", "Android " + Build.VERSION.RELEASE + " " + Build.MODEL);
        }

        HttpResponse httpResponse = httpClient.execute(httpGet);
        return httpResponse.getEntity();

    }

    /**
     * Runs on the new thread, where both the network call and the parsing happen. The result goes
     * through the handler so that callbacks occur on the constructing thread. With a null listener
     * the request still runs, but nothing is reported.
     */
    @Override
    public void run() {

        Response result = null;

        try {
            switch (requestType) {
                case 0:
                    LogHelper.logMessage("DEV", "RT>GET>START");
                    // GET replies go through the pluggable parser; the POST replies below use the
                    // fixed rules in parseResult.
                    result = parseResponse(httpGet(url),requestCode);
                    LogHelper.logMessage("DEV", "RT>GET>END");
                    break;
                case 1:
                    result = parseResult(postForm(url, params), requestCode);
                    break;
                case 2:
                    result = parseResult(postMultipart(url, params, fileList), requestCode);
                    break;

            }

        } catch (IOException e) {
            // An IOException, such as a failed or timed-out connection, is reported as a
            // NetworkErrorResponse. Its result code decides which callback runs.
            NetworkErrorResponse networkErrorResponse = new NetworkErrorResponse(requestCode);
            e.printStackTrace();
            if (listener != null) {
                handler.dispatch(listener, networkErrorResponse);
            }

            super.run();
            return;

        } catch (Exception e) {
            // Any other exception becomes an ErrorResponse for the same request code.
            ErrorResponse errorResponse = new ErrorResponse(requestCode);
            e.printStackTrace();
            if (listener != null) {
                handler.dispatch(listener, errorResponse);
            }

            super.run();
            return;
        } catch (Error e) {
            // hand over whatever was parsed, or an error, before rethrowing
            if (listener != null) {
                handler.dispatch(listener, result != null ? result : new ErrorResponse(requestCode));
            }
            throw e;
        }
        if (listener != null) {
            handler.dispatch(listener, result);
        }
        // This is Thread's own run, which does nothing here because no Runnable was passed to the
        // Thread.
        super.run();
    }

    /**
     * Implemented by NetworkManager.responseParser. It may return null, which parseResponse turns
     * into an ErrorResponse.
     */
    public interface ResponseParser{
        Response parse(HttpEntity entity, int requestCode);
    }
}

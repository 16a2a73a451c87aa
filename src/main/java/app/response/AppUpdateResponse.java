package app.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * The update check: {"code": 2 when an update is required else 1, "resultPush": "Y"|"N",
 * "pushAgreeFlag": "Y"|"N", "agreeDate": "yyyy-MM-dd" or "0000-00-00"}.
 */
public class AppUpdateResponse extends Response {
    private int code;
    private String resultPush;
    private String pushAgreeFlag;
    private String agreeDate;

    public void read(InputStream in) throws IOException, JSONException {
        JSONObject body = new JSONObject(readBody(in));
        setData(body);
        code = body.optInt("code");
        resultPush = body.optString("resultPush", null);
        pushAgreeFlag = body.optString("pushAgreeFlag", null);
        agreeDate = body.optString("agreeDate", null);
    }

    /** The server's own code from the body. */
    public int getCode() {
        return code;
    }

    public String getResultPush() {
        return resultPush;
    }

    public String getPushAgreeFlag() {
        return pushAgreeFlag;
    }

    public String getAgreeDate() {
        return agreeDate;
    }
}

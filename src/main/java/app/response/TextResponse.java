/*
 * Parses a JSON object body, keeps the whole object as the data and copies the code, result and
 * modelList into fields.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/** The signing-hash check: {"code": n, "result": "Y"|..., "modelList": "A|B"}. */
public class TextResponse extends Response {
    private int code;
    private String checkResult;
    private String modelList;

    public void read(InputStream in) throws IOException, JSONException {
        JSONObject body = new JSONObject(readBody(in));
        setData(body);
        // optInt gives 0 when code is absent.
        code = body.optInt("code");
        // isNull guards getString, so a missing key or a JSON null yields a Java null rather than
        // a JSONException.
        checkResult = body.isNull("result") ? null : body.getString("result");
        modelList = body.isNull("modelList") ? null : body.getString("modelList");
    }

    /** The server's own code from the body. */
    public int getCode() {
        return code;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public String getModelList() {
        return modelList;
    }
}

/*
 * Stores the body, parsed as one JSON object, as the data; anything else throws JSONException.
 */
package app.response;

import org.json.JSONObject;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

public class JsonResponse extends Response {
    public void parse(InputStream in) throws IOException, JSONException {
        setData(new JSONObject(readBody(in)));
    }
}

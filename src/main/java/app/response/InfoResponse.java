/*
 * Builds a HashMap from every top-level member of the body's JSON object and stores that map as
 * the response's data.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/** A flat JSON object read into name/value strings. */
public class InfoResponse extends Response {
    public void parse(InputStream in) throws IOException, JSONException {
        JSONObject body = new JSONObject(readBody(in));
        HashMap<String, String> info = new HashMap<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A nested object or array goes in as its JSON text.
            info.put(key, body.optString(key));
        }
        setData(info);
    }
}

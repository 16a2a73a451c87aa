/*
 * Stores the body, parsed as one JSON array, as the data; anything else throws JSONException.
 */
package app.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

public class ListResponse extends Response {
    public void parse(InputStream in) throws IOException, JSONException {
        setData(new JSONArray(readBody(in)));
    }
}

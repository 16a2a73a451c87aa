/*
 * Stores the whole body, decoded as UTF-8, as the response's data.
 */
package app.response;

import java.io.IOException;
import java.io.InputStream;

/** The body as text. */
public class RawResponse extends Response {
    public void parse(InputStream in) throws IOException {
        setData(readBody(in));
    }
}

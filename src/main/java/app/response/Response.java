/*
 * Holds one request's request code, transport result code and parsed data; subclasses that parse a
 * body fill the data through readBody, while the error subclasses set the codes instead.
 */
package app.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Result of one request. resultCode is the transport outcome RequestThread dispatches on: 0 success,
 * -1 failure, -999 time-out.
 */
public class Response {
    private int requestCode;
    private int resultCode;
    private Object data;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes everything once as UTF-8, so a
     * character split between two chunks still decodes whole; the stream is left open.
     */
    protected static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

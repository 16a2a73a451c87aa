package app.response;

/** A request that hit an I/O error: its result code reaches onTimeout. */
public class NetworkErrorResponse extends Response {
    public NetworkErrorResponse(int requestCode) {
        setRequestCode(requestCode);
        setResultCode(-999);
    }
}

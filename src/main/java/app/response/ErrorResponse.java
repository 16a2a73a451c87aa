package app.response;

/** A request that failed: its result code reaches onFailure. */
public class ErrorResponse extends Response {
    public ErrorResponse(int requestCode) {
        setRequestCode(requestCode);
        setResultCode(-1);
    }
}

/*
 * Holds one boolean that callers set and read; it parses no body.
 */
package app.response;

public class PushResultResponse extends Response {
    private boolean isNew;

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}

/*
 * Carries the address set through setSrc, read back as getImageUrl.
 */
package app.response;

public class UploadResponse extends Response {
    private String src;

    public void setSrc(String src) {
        this.src = src;
    }

    public String getImageUrl() {
        return src;
    }
}

/*
 * Asks the media scanner to index one file path: startScan stores the path and opens the
 * connection, the connect callback scans it, and the completion callback closes the connection.
 */
package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Created once in the constructor and reused for every scan, with this object as its client.
     */
    private MediaScannerConnection connection;

    /**
     * Pending path, set by startScan and cleared once the scan request is sent.
     */
    private String path = null;

    public MediaScanner(Context context) {
        this.connection = new MediaScannerConnection(context, this);
    }

    public void startScan(String path) {
        // The path must be stored before connect, because the connect callback reads it.
        this.path = path;
        this.connection.connect();
    }

    @Override // android.media.MediaScannerConnection.MediaScannerConnectionClient
    public void onMediaScannerConnected() {
        // A null path means no scan request is sent, so onScanCompleted does not fire and the
        // connection is not closed.
        if (this.path != null) {
            this.connection.scanFile(new String(this.path), null);
        }
        // Cleared so a later reconnect does not scan the same path again.
        this.path = null;
    }

    @Override // android.media.MediaScannerConnection.MediaScannerConnectionClient
    public void onScanCompleted(String path, Uri uri) {
        // One path per connection: once the scan finishes, the connection is closed and startScan
        // must reconnect for the next path.
        this.connection.disconnect();
    }
}

package app.ui;

import android.os.Handler;

/**
 * Receives the text decoded from a picked picture: UiTask kind 3 posts it on handler, and
 * ImageResultTask hands it to scanner, the open recovery-code scanner.
 */
public final class ImageHolder {
    public final Handler handler;
    public final QrScanner scanner;

    public ImageHolder(Handler handler, QrScanner scanner) {
        this.handler = handler;
        this.scanner = scanner;
    }
}

package app.ui;

import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * Decodes one camera frame on the scanner's executor and hands the text (null when there is no
 * code) to the scanner on the main thread.
 */
public final class QrDecodeTask implements Runnable {
    public final byte[] frame;
    public final int rowStride;
    public final int width;
    public final int height;
    public final QrScanner scanner;

    public QrDecodeTask(byte[] frame, int rowStride, int width, int height, QrScanner scanner) {
        this.frame = frame;
        this.rowStride = rowStride;
        this.width = width;
        this.height = height;
        this.scanner = scanner;
    }

    @Override
    public void run() {
        QrScanner scanner = this.scanner;
        try {
            // The frame is the Y plane: rowStride bytes a row, of which the first width are picture.
            String text = QrDecoder.decodeText(new PlanarYUVLuminanceSource(
                    frame, rowStride, height, 0, 0, width, height, false), false);
            scanner.mainHandler.post(() -> scanner.handleScan(text, false));
        } catch (Exception ignored) {
        } finally {
            // CameraFrameListener set it before queueing this task and drops frames until it clears.
            scanner.closing.set(false);
        }
    }
}

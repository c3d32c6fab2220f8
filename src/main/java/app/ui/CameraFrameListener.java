/*
 * Copies the first plane of the newest camera image into the scanner's reusable frameBuffer and
 * hands it, with the row stride and image size, to a QrDecodeTask on the scanner's cameraExecutor.
 * The scanner's closing flag works as a gate. A frame is copied only while the flag is false and
 * the scanner is not stopped, and the flag is set true before the task is queued. Frames that
 * arrive while it is true are released without being read.
 */
package app.ui;

import android.media.Image;
import android.media.ImageReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

/** Receives camera frames and schedules decoding on the scanner's executor. */
public final class CameraFrameListener implements ImageReader.OnImageAvailableListener {
    public final QrScanner scanner;

    public CameraFrameListener(QrScanner scanner) {
        this.scanner = scanner;
    }
    @Override public void onImageAvailable(ImageReader reader) {
        Intrinsics.checkNotNull(reader);
        QrScanner scanner = this.scanner;
        AtomicBoolean closing = scanner.closing;
        Image image = null;
        // acquireLatestImage can throw; any failure leaves image null, so the callback returns
        // without work.
        try { image = reader.acquireLatestImage(); } catch (Exception ignored) {}
        // Only the first plane is copied into the shared frame buffer.
        if (image != null) {
            try {
                if (!scanner.stopped && !closing.get()) {
                    Image.Plane plane = image.getPlanes()[0];
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int rowStride = plane.getRowStride();
                    ByteBuffer buffer = plane.getBuffer();
                    // Size uses rowStride, not width, so row padding is kept and the decoder must
                    // step rows by rowStride; for example rowStride 1344 and height 720 give
                    // 967680 bytes.
                    int frameSize = rowStride * height;
                    int length = scanner.frameBuffer.length;
                    // The buffer is reused across frames and reallocated only when the frame size
                    // changes.
                    if (length != frameSize) scanner.frameBuffer = new byte[frameSize];
                    ((Buffer) buffer).rewind();
                    // Copying min(remaining, length) avoids a BufferUnderflowException when the
                    // plane holds fewer bytes than rowStride times height; the uncovered tail of
                    // frameBuffer is left as it was.
                    buffer.get(scanner.frameBuffer, 0, Math.min(buffer.remaining(), scanner.frameBuffer.length));
                    // Closing the gate before queuing stops a later frame from being copied over
                    // frameBuffer while this task waits. If the executor rejects the task, the
                    // gate is reopened so later frames are still tried.
                    closing.set(true);
                    byte[] frame = scanner.frameBuffer;
                    try { scanner.cameraExecutor.execute(new QrDecodeTask(frame, rowStride, width, height, scanner)); }
                    catch (RejectedExecutionException unused) { closing.set(false); }
                }
            } catch (Exception ignored) {} finally { // The image is always released.
                try { image.close(); } catch (Exception ignored) {}
            }
        }
    }
}

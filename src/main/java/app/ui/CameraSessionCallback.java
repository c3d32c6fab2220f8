/*
 * Handles the result of configuring a camera capture session for a QR scanner. On success it
 * stores the session on the scanner and starts a repeating preview request that feeds both the
 * preview surface and the image reader, with continuous autofocus when requested. A session whose
 * generation number no longer equals the scanner's belongs to a superseded camera start and is
 * closed at once. On failure the session and device are both closed, and the scanner's device
 * reference is cleared only if it still points at this device.
 */
package app.ui;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import kotlin.jvm.internal.Intrinsics;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    /**
     * Value of scanner.cameraGeneration when this callback was created; onConfigured compares it
     * against the scanner's current value.
     */
    public final int generation;
    public final QrScanner scanner;
    public final CameraDevice device;
    public final Handler handler;
    public final Surface previewSurface;
    public final ImageReader imageReader;
    public final boolean autoFocus;

    public CameraSessionCallback(int generation, QrScanner scanner, CameraDevice device, Handler handler, Surface previewSurface, ImageReader imageReader, boolean autoFocus) {
        this.generation = generation;
        this.scanner = scanner;
        this.device = device;
        this.handler = handler;
        this.previewSurface = previewSurface;
        this.imageReader = imageReader;
        this.autoFocus = autoFocus;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        Intrinsics.checkNotNullParameter(cameraCaptureSession, "s");
        // A session that failed to configure is closed here rather than left open, and so is its
        // device.
        cameraCaptureSession.close();
        this.device.close();
        // The reference is cleared only when it still names this device, so a device opened by a
        // later start is left in place.
        if (this.scanner.cameraDevice == this.device)
            this.scanner.cameraDevice = null;
    }

    @Override
    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        Intrinsics.checkNotNullParameter(cameraCaptureSession, "s");
        // A newer camera start has replaced this session.
        if (this.generation != this.scanner.cameraGeneration) {
            cameraCaptureSession.close();
            return;
        }
        this.scanner.captureSession = cameraCaptureSession;
        // Errors while building or submitting the request are swallowed. The session then stays
        // stored on the scanner with no repeating request running.
        try {
            CaptureRequest.Builder request = this.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = this.previewSurface;
            ImageReader imageReader = this.imageReader;
            boolean focus = this.autoFocus;
            request.addTarget(surface);
            request.addTarget(imageReader.getSurface());
            if (focus) {
                request.set(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
            }
            cameraCaptureSession.setRepeatingRequest(request.build(), null, this.handler);
        } catch (Exception ignored) {
        }
    }
}

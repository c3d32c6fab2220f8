// Part of the stand-in camera (see StandInCamera): a capture session whose repeating request makes
// frames. Robolectric's session only accepts the request; this one also keeps it while it runs and
// posts a frame of the camera's picture to its targets when it starts.
package standin.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowPictureSession extends ShadowCameraCaptureSessionImpl {
    private CaptureRequest repeating;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        int sequence = super.setRepeatingRequest(request, callback, handler);
        synchronized (StandInCamera.streaming) {
            StandInCamera.streaming.remove(repeating);
            repeating = request;
            StandInCamera.streaming.add(request);
        }
        StandInCamera.deliver(request);
        return sequence;
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (StandInCamera.streaming) {
            StandInCamera.streaming.remove(repeating);
            repeating = null;
        }
        super.close();
    }
}

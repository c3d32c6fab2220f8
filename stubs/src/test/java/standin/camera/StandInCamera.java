// Stand-in for the phone's camera, a device Robolectric lacks. Robolectric 4.18.1 gives camera2 its
// framework: ShadowCameraManager lists and opens cameras, ShadowCameraDeviceImpl configures capture
// sessions, ShadowImageReader's surface calls the reader's listener when a frame is posted to it. What
// it lacks is the camera itself: a repeating request makes no frames, and the images it hands out have
// no planes. This stand-in adds one back-facing camera (1280x720, continuous autofocus) and, through the
// two shadows beside it (named in robolectric.properties), points it at a picture (PictureFrame): each
// running repeating request gets a frame of it posted to its target surfaces, so the app's own
// ImageReader listener acquires an image whose planes are that picture.
//
// Use: StandInCamera.install(context) before the scanner starts; StandInCamera.attachPreview(textureView)
// in place of the screen that would give the preview its surface (its SurfaceTextureListener is told);
// StandInCamera.show(bitmap) to point the camera at a picture (a frame now, and one when a repeating
// request starts).
package standin.camera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInCamera {
    public static final String ID = "0";
    public static final Size SIZE = new Size(1280, 720);

    /** The repeating requests of the open capture sessions. */
    static final Set<CaptureRequest> streaming = new LinkedHashSet<>();

    private StandInCamera() {
    }

    /** Adds the camera to the app's CameraManager and grants the app the camera permission. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(SIZE).addOutputSize(ImageFormat.YUV_420_888, SIZE).build());
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera(ID, characteristics);
        Shadows.shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Gives the preview view a surface, as drawing it on a screen would, and tells its listener. */
    public static void attachPreview(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, SIZE.getWidth(), SIZE.getHeight());
        }
    }

    /** Points the camera at a picture; the running requests get a frame of it. */
    public static void show(Bitmap picture) {
        PictureFrame.show(picture);
        List<CaptureRequest> requests;
        synchronized (streaming) {
            requests = new ArrayList<>(streaming);
        }
        for (CaptureRequest request : requests) {
            deliver(request);
        }
    }

    /** Posts a frame to each surface the request targets; the ImageReader's surface calls its listener. */
    static void deliver(CaptureRequest request) {
        if (!PictureFrame.hasPicture()) {
            return;
        }
        for (Surface target : request.getTargets()) {
            try {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            } catch (RuntimeException released) {
                // A surface released under the request takes no frames.
            }
        }
    }
}

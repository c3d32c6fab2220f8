// Part of the stand-in camera (see StandInCamera): Robolectric's ImageReader images have no planes;
// this shadow gives each acquired image the planes of the picture the camera sees (PictureFrame).
package standin.camera;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowPictureImage extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected Image.Plane[] getPlanes() {
        return PictureFrame.planes(getWidth(), getHeight());
    }
}

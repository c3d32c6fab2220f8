/*
 * Ties the scanner camera to the TextureView surface. The camera opens when the surface appears,
 * gets its preview transform reapplied on resize, and is released when the surface goes away.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import kotlin.jvm.internal.Intrinsics;

/** Starts, resizes and releases the scanner camera along with the preview surface. */
public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    public final QrScanner scanner;

    public PreviewSurfaceListener(QrScanner scanner) {
        this.scanner = scanner;
    }
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "surface");
        this.scanner.startCamera();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "surface");
        QrScanner scanner = this.scanner;
        Size size = scanner.previewSize;
        // Until the camera has picked a preview size there is nothing to transform, so a resize is
        // ignored.
        if (size != null) scanner.configureTransform(size);
    }
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "surface");
        this.scanner.releaseCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }
    @Override public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "surface");
    }
}

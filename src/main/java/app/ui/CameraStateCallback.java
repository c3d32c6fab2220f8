/*
 * Handles the open, disconnect and error events for one camera-open request of a QrScanner.
 * generation is compared with the owner's cameraGeneration, so a device opened for a superseded
 * request is closed at once. A current device is stored on the owner and given a capture session
 * over the preview surface and the image reader's surface, which CameraSessionCallback handles.
 * Every path that closes a device clears owner.cameraDevice only if it still points at that
 * device, so a newer device is never dropped.
 */
package app.ui;

import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import kotlin.collections.ArraysKt;

public final class CameraStateCallback extends CameraDevice.StateCallback {
   public final int generation;
   public final QrScanner owner;
   public final Surface surface;
   public final ImageReader imageReader;
   public final Handler handler;
   public final boolean autoFocus;

   public CameraStateCallback(int generation, QrScanner owner, Surface surface, ImageReader imageReader, Handler handler, boolean autoFocus) {
      this.generation = generation;
      this.owner = owner;
      this.surface = surface;
      this.imageReader = imageReader;
      this.handler = handler;
      this.autoFocus = autoFocus;
   }

   @Override
   public final void onDisconnected(CameraDevice device) {
      device.close();
      if (this.owner.cameraDevice == device)
         this.owner.cameraDevice = null;

   }

   @Override
   public final void onError(CameraDevice device, int error) {
      device.close();
      if (this.owner.cameraDevice == device)
         this.owner.cameraDevice = null;

   }

   @Override
   public final void onOpened(CameraDevice device) {
      // a newer camera request superseded this one
      if (this.generation != this.owner.cameraGeneration) {
         device.close();
         return;
      }
      // Stored before the session is created, so the failure path below can match it and clear it.
      this.owner.cameraDevice = device;

      try {
         device.createCaptureSession(
            ArraysKt.asList(new Surface[]{this.surface, this.imageReader.getSurface()}),
            new CameraSessionCallback(this.generation, this.owner, device, this.handler, this.surface, this.imageReader, this.autoFocus),
            this.handler
         );
      } catch (Exception e) {
         // A session that can't be set up releases the device, as onError does.
         device.close();
         if (this.owner.cameraDevice == device)
            this.owner.cameraDevice = null;
      }
   }
}

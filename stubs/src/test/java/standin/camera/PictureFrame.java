// Stand-in for a camera's sensor (part of the stand-in camera, see StandInCamera): what the camera sees
// is a picture that a test shows it. Each frame is that picture as the YUV_420_888 planes a camera
// writes into an ImageReader: Y is the luma, rows padded to a multiple of 64 bytes as camera buffers
// are; U and V are neutral. The picture is centred on
// white at the reader's size, shrunk (nearest pixel) when it is larger.
package standin.camera;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PictureFrame {
    private static int[] pixels;
    private static int pictureWidth;
    private static int pictureHeight;

    private PictureFrame() {
    }

    /** The camera now sees this picture. */
    public static synchronized void show(Bitmap picture) {
        pictureWidth = picture.getWidth();
        pictureHeight = picture.getHeight();
        pixels = new int[pictureWidth * pictureHeight];
        picture.getPixels(pixels, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
    }

    public static synchronized boolean hasPicture() {
        return pixels != null;
    }

    /** One frame of the picture at this size: the Y, U and V planes. */
    public static synchronized Image.Plane[] planes(int width, int height) {
        int stride = (width + 63) & ~63;
        byte[] luma = new byte[stride * height];
        Arrays.fill(luma, (byte) 255);
        if (pixels != null) {
            int scale = Math.max(1, Math.max((pictureWidth + width - 1) / width, (pictureHeight + height - 1) / height));
            int shownWidth = pictureWidth / scale;
            int shownHeight = pictureHeight / scale;
            int left = (width - shownWidth) / 2;
            int top = (height - shownHeight) / 2;
            for (int y = 0; y < shownHeight; y++) {
                for (int x = 0; x < shownWidth; x++) {
                    int argb = pixels[y * scale * pictureWidth + x * scale];
                    int luminance = (77 * ((argb >> 16) & 255) + 150 * ((argb >> 8) & 255) + 29 * (argb & 255)) >> 8;
                    luma[(top + y) * stride + left + x] = (byte) luminance;
                }
            }
        }
        byte[] chroma = new byte[(stride / 2) * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        return new Image.Plane[]{new FramePlane(stride, luma), new FramePlane(stride / 2, chroma), new FramePlane(stride / 2, chroma.clone())};
    }

    /** One plane of a frame: rowStride bytes a row, one byte a pixel. */
    static final class FramePlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        FramePlane(int rowStride, byte[] bytes) {
            this.rowStride = rowStride;
            this.buffer = ByteBuffer.wrap(bytes);
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}

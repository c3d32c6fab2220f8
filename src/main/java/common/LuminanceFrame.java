package common;

import com.google.zxing.RGBLuminanceSource;

/** A picture's ARGB pixels, row by row, as a luminance source for the QR reader (ZXing's RGBLuminanceSource). */
public final class LuminanceFrame extends a.LuminanceSource {
    public LuminanceFrame(int width, int height, int[] pixels) {
        super(new RGBLuminanceSource(width, height, pixels));
    }
}

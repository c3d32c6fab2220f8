/*
 * Checks QrDecoder.decodeText on synthetic pictures. A drawn QR code must decode to exactly its
 * text with either flag value, and an all-white picture with no code must give null.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrDecoderTest {
    /**
     * Draws the text as a 240 by 240 QR code and turns it into the luminance source the decoder
     * reads.
     */
    private static RGBLuminanceSource picture(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Each set module becomes opaque black and every other pixel opaque white. The
                // index is row-major (y * 240 + x), the layout RGBLuminanceSource expects.
                pixels[y * 240 + x] = code.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return new RGBLuminanceSource(240, 240, pixels);
    }

    @Test
    public void decodesTheTextOfAQrCodePicture() throws Exception {
        String text = "rantau-recovery-1:abc_DEF-123.xyz";
        // rotated: the project's own binarizers (imaging.*); otherwise ZXing's hybrid one.
        assertEquals(text, QrDecoder.decodeText(picture(text), true));
        assertEquals(text, QrDecoder.decodeText(picture(text), false));
    }

    @Test
    public void aPictureWithoutACodeGivesNull() {
        int[] white = new int[100 * 100];
        java.util.Arrays.fill(white, 0xffffffff);
        // A uniform picture has no finder patterns, so both decoding paths have nothing to lock on
        // to.
        assertNull(QrDecoder.decodeText(new RGBLuminanceSource(100, 100, white), true));
    }
}

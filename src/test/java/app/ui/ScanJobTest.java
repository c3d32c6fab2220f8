package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvenia.app.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.camera.StandInCamera;

/** The sign-in screen's scanner reads camera frames; the token check decides. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    static Bitmap qr(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        Bitmap picture = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        return picture;
    }

    /** A PNG file as a gallery holds it: a QR code of the text, or a blank white picture for null. */
    static File png(File dir, String text) throws Exception {
        BitMatrix code = text == null ? new BitMatrix(480) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        BufferedImage picture = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) {
                picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("picked", ".png", dir);
        ImageIO.write(picture, "png", file);
        return file;
    }

    /** "Choose a picture" in the open scanner, answered by the picker with this file (request 75). */
    static void pick(MainActivity a, File picture) {
        click(a, "Choose a picture");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(75, request.requestCode);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** A well-formed recovery code signed with a key of the test's own, not the app's. */
    static String foreignCode() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        long now = System.currentTimeMillis() / 1000;
        byte[] payload = ("{\"schema\":1,\"version\":1,\"issued\":" + now + ",\"expires\":" + (now + 3600)
                + ",\"origins\":[\"https://127.0.0.1:8505/v1\"]}").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update("rantau-api-recovery-v1\n".getBytes(StandardCharsets.UTF_8));
        signer.update(payload);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return "rantau-recovery-1:" + b64.encodeToString(payload) + "." + b64.encodeToString(signer.sign());
    }

    @Test
    public void scannedCodeIsDecodedAndRefusedByTheTokenCheck() throws Exception {
        MainActivity a = launch().get();
        StandInCamera.install(a);
        find(a.getWindow().getDecorView(), "Scan a recovery code").performClick();
        QrScanner scanner = a.scanner;
        assertNotNull(scanner);
        assertTrue(scanner.dialog.isShowing());
        StandInCamera.attachPreview(scanner.textureView);
        assertTrue(settle(() -> scanner.captureSession != null, 10000));
        // A code that is no recovery code: the scanner says so and keeps scanning.
        StandInCamera.show(qr("https://example.com/hello"));
        assertTrue(settle(() -> scanner.errorView.getVisibility() == View.VISIBLE, 10000));
        assertTrue(scanner.dialog.isShowing());
        // A recovery code signed with another key: decoded from the frame, refused by the token check.
        StandInCamera.show(qr(foreignCode()));
        assertTrue(settle(() -> a.scanner == null, 10000));
        assertFalse(scanner.dialog.isShowing());
        String screen = screenTexts(a);
        assertTrue(screen, screen.contains("[This is not a recovery code.]"));
        assertFalse(new File(a.getFilesDir(), "api-recovery.txt").exists());
    }

    /** A picked picture goes through the same decoder and check: no code keeps the scanner open with its error. */
    @Test
    public void pickedPictureIsDecodedAndRefusedByTheTokenCheck() throws Exception {
        MainActivity a = launch().get();
        find(a.getWindow().getDecorView(), "Scan a recovery code").performClick();
        QrScanner scanner = a.scanner;
        assertNotEquals(View.VISIBLE, scanner.errorView.getVisibility());
        pick(a, png(a.getCacheDir(), null));
        assertTrue(settle(() -> scanner.errorView.getVisibility() == View.VISIBLE, 10000));
        assertTrue(scanner.dialog.isShowing());
        pick(a, png(a.getCacheDir(), foreignCode()));
        assertTrue(settle(() -> a.scanner == null, 10000));
        assertFalse(scanner.dialog.isShowing());
        assertTrue(screenTexts(a).contains("[This is not a recovery code.]"));
    }
}

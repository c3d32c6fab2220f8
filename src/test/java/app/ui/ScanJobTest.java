package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvenia.app.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.StandInCamera;

/** Job 17 of ../shared/jobs.md: the sign-in screen's scanner reads camera frames; the token check decides. */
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
        QrScanner scanner = a.cache;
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
        assertTrue(settle(() -> a.cache == null, 10000));
        assertFalse(scanner.dialog.isShowing());
        String screen = screenTexts(a);
        assertTrue(screen, screen.contains("[This is not a recovery code.]"));
        assertFalse(new File(a.getFilesDir(), "api-recovery.txt").exists());
    }
}

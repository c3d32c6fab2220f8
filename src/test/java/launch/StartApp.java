package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.ui.AppHarness;

import com.talvenia.app.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (README: "Start the app"): the stand-in server, then MainActivity under
 * Robolectric with the engine stand-in; prints the texts the screen shows and writes target/screen.png.
 * Not a test: it asserts nothing, and the default test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        MainActivity activity = AppHarness.launch().get();
        AppHarness.settle(() -> false, 1500);
        System.out.println("Screen texts: " + AppHarness.screenTexts(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screen.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file);
    }
}

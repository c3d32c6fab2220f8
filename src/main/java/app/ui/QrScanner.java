/*
 * Shows a full-screen camera scanner in a dialog and passes the first accepted recovery code to
 * onCode. show() builds the views and locks the orientation. Once the preview surface and camera
 * permission exist, startCamera() opens a camera on its own HandlerThread, feeding both a preview
 * surface and an ImageReader whose frames go to CameraFrameListener. handleScan() takes the first
 * match of QrDecoder.codePattern, or else shows a timed error line. stop() runs only once: it
 * releases the camera, restores the orientation, dismisses the dialog and calls onClose.
 */
package app.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import kotlin.jvm.functions.Function1;
import text.RegexMatch;
import kotlin.text.Regex;
import kotlin.collections.ArraysKt;
import kotlin.math.MathKt;

// Overlay colour for text drawn on the dark camera preview: white at 70% alpha.
public final class QrScanner {
    /**
     * Shift binds tighter than |, so the rounded 0.7 × 255 fills the top byte and 0xffffff sets
     * every RGB bit.
     */
    public static final int OVERLAY_COLOR = MathKt.roundToInt(0.7F * 255) << 24 | 0xffffff & ~0;

    public final MainActivity activity;
    public final ViewFactory ui;
    public final ImagePickerTask host;
    /**
     * Receives the accepted code string, after stop() has already dismissed the dialog.
     */
    public final Function1 onCode;
    /**
     * Invoked from stop() once the dialog has been dismissed.
     */
    public final LogoutTask onClose;
    public final Dialog dialog;
    /**
     * Main-thread handler for the preview transform and the delayed hiding of the error line.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final TextureView textureView;
    public final ScannerOverlayView scanFrame;

    public final View placeholderView;
    public final TextView hintView;
    public final TextView errorView;

    // cameraGeneration invalidates callbacks that belong to an earlier camera session.
    public final ExecutorService cameraExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    public HandlerThread cameraThread;
    /**
     * Volatile so that a reader on another thread sees the latest handle.
     */
    public volatile CameraDevice cameraDevice;
    public volatile CameraCaptureSession captureSession;
    public volatile ImageReader imageReader;
    public Size previewSize;
    public byte[] frameBuffer = new byte[0];
    public volatile int cameraGeneration;
    public final AtomicBoolean closing = new AtomicBoolean(false);
    public boolean paused;
    /**
     * Set by the first stop(); after that, stop(), handleScan() and startCamera() all return
     * early.
     */
    public boolean stopped;

    public final HideErrorTask hideErrorTask;
    /**
     * The orientation the Activity requested before show(); stop() puts it back.
     */
    public int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean starting;

    public QrScanner(MainActivity activity, ViewFactory ui, ImagePickerTask host,
                  ApiCallbackBase onCode, LogoutTask onClose) {
        this.activity = activity;
        this.ui = ui;
        this.host = host;
        this.onCode = onCode;
        this.onClose = onClose;
        // A black full-screen theme, so the preview can fill the whole window.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        textureView = new TextureView(activity);
        scanFrame = new ScannerOverlayView(activity);
        // Empty view that reserves a 240 × 240 dp square above the hint line in the centred
        // column.
        placeholderView = new View(activity);

        // Hint text over the dark camera preview.
        hintView = ViewFactory.createDefaultText(ui, "", 14.0F, OVERLAY_COLOR, 8);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        errorView = ui.createTextView(activity.getString(R.string.not_a_recovery_code), 14.0F, 0xffff7a7a, 500);
        errorView.setGravity(Gravity.CENTER_HORIZONTAL);
        // INVISIBLE keeps the view's space, unlike GONE, so showing the error does not shift the
        // centred square or the hint.
        errorView.setVisibility(View.INVISIBLE);
        // A polite live region lets accessibility services announce the error when it appears.
        errorView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // handleScan posts this 2500 ms after each rejection, and stop() removes it.
        this.hideErrorTask = new HideErrorTask(3, this);
    }

    /** Pads the layout by the system-bar and display-cutout insets. */
    public static void applyWindowInsets(LinearLayout bottomBar, View v, WindowInsets insets) {
        // API 30 and up read insets by type, including cutouts; older versions fall back to the
        // system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets s = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            bottomBar.setPadding(s.left, s.top, s.right, s.bottom);
        } else {
            bottomBar.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }

    /**
     * Opens the scanner full screen: the preview with its frame over it, the hint and error lines,
     * and the picture and close buttons. The camera starts once the preview has its surface.
     */
    public final void show() {
        savedOrientation = activity.getRequestedOrientation();
        // SCREEN_ORIENTATION_LOCKED keeps the current orientation while the scanner is open; the
        // previous request is saved first so that stop() can restore it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff000000);
        textureView.setSurfaceTextureListener(new PreviewSurfaceListener(this));
        root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(scanFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = ui.createColumn();
        column.setGravity(Gravity.CENTER);
        column.addView(placeholderView, new LinearLayout.LayoutParams(ui.dp(240), ui.dp(240)));
        hintView.setText(activity.getString(R.string.scan_hint));
        column.addView(hintView);
        column.addView(errorView);
        column.addOnLayoutChangeListener(new ScanFrameLayoutListener(this, column));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = ui.createRow();
        View pick = ui.createLinkButton(activity.getString(R.string.choose_picture), R.drawable.ic_globe, OVERLAY_COLOR, false);
        pick.setOnClickListener(new ClickHandler(0, this));
        // Zero width with weight 1 lets the picture button take all the width the close button
        // leaves.
        bar.addView(pick, new LinearLayout.LayoutParams(0, ui.dp(48), 1f));
        View close = ui.createLinkButton(activity.getString(R.string.cancel), R.drawable.ic_close, OVERLAY_COLOR, false);
        close.setOnClickListener(new ClickHandler(1, this));
        bar.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48)));
        // The padding keeps the buttons clear of system bars and cutouts; the insets are returned
        // as they came, so other views still receive them.
        bar.setOnApplyWindowInsetsListener((v, insets) -> {
            applyWindowInsets(bar, v, insets);
            return insets;
        });
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        dialog.show();
        if (!hasCameraPermission()) {
            // The camera starts from onRequestPermissionsResult once it is granted.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 76);
        }
    }

    /** Closes the scanner, releases the camera and restores the Activity's orientation. */
    public final void stop() {
        // This guard keeps the teardown and the onClose call to one run per scanner.
        if (stopped) return;
        stopped = true;
        releaseCamera();
        mainHandler.removeCallbacks(hideErrorTask);
        // shutdownNow drops queued tasks and interrupts a running one.
        cameraExecutor.shutdownNow();
        // Restore the Activity orientation before the dialog goes away.
        activity.setRequestedOrientation(savedOrientation);
        // Any exception from dismiss is ignored, so onClose still runs.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        onClose.invoke();
    }

    /**
     * A null raw with imageDecodeFailed false does nothing, so a scan with no text stays silent.
     * Text that yields no acceptable match shows the error line instead. Each new rejection
     * restarts the 2500 ms hide timer.
     */
    public final void handleScan(String raw, boolean imageDecodeFailed) {
        if (stopped) return;
        String payload = null;
        // Inputs over 8192 chars and matches over 4096 chars are rejected.
        if (raw != null && raw.length() <= 8192) {
            Regex pattern = QrDecoder.codePattern;
            Matcher matcher = pattern.toPattern().matcher(raw);
            // find(0) searches from the start and takes the first match anywhere in the text; the
            // whole string does not have to match.
            RegexMatch match = matcher.find(0) ? new RegexMatch(matcher, raw) : null;
            if (match != null) {
                String value = match.getValue();
                if (value.length() <= 4096) {
                    payload = value;
                }
            }
        }
        if (payload != null) {
            // stop() runs first, so the dialog is closed and onClose has run before onCode sees
            // the payload.
            stop();
            onCode.invoke(payload);
            return;
        }
        if (raw != null || imageDecodeFailed) {
            boolean shown = errorView.getVisibility() == View.VISIBLE;
            errorView.setVisibility(View.VISIBLE);
            // Fades in only when the line was hidden, so repeated rejections do not replay the
            // animation.
            if (!shown) {
                Animations.fadeIn(errorView, 0L, 26);
            }
            // The pending hide is removed first, so the error stays for 2500 ms after the latest
            // rejection rather than the first one.
            mainHandler.removeCallbacks(hideErrorTask);
            mainHandler.postDelayed(hideErrorTask, 2500L);
        }
    }

    public final boolean hasCameraPermission() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns without doing anything if the scanner is stopped, already starting or open, or lacks
     * the permission or a ready preview. It also returns if no camera, stream map or usable size
     * is found. It stays a no-op until releaseCamera clears cameraDevice and cameraThread.
     */
    public final void startCamera() {
        if (stopped || starting || cameraDevice != null || cameraThread != null
                || !hasCameraPermission() || !textureView.isAvailable()) return;
        try {
            CameraManager manager = activity.getSystemService(CameraManager.class);
            if (manager == null) return;
            String[] cameraIds = manager.getCameraIdList();
            String cameraId = null;
            for (String id : cameraIds) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                // With no back-facing camera the first listed id is used; an empty list gives
                // null, and the method returns.
                cameraId = cameraIds.length != 0 ? cameraIds[0] : null;
            }
            if (cameraId == null) return;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap configuration =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configuration == null) return;

            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture == null) return;
            // previewSize = TextureView buffer; analysisSize = ImageReader frames.
            Size[] texSizes = configuration.getOutputSizes(SurfaceTexture.class);
            // The same picker chooses both sizes. The preview size sets the texture buffer and the
            // transform, and the analysis size sets the ImageReader frames.
            Size previewSize = EndpointHelper.Companion.pickPreviewSize(ArraysKt.asList(texSizes));
            if (previewSize == null) return;
            Size[] yuvSizes = configuration.getOutputSizes(ImageFormat.YUV_420_888);
            Size analysisSize = EndpointHelper.Companion.pickPreviewSize(ArraysKt.asList(yuvSizes));
            if (analysisSize == null) return;
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // The flag tells CameraStateCallback whether the camera lists continuous-picture
            // autofocus.
            boolean supportsContinuousPicture = false;
            if (afModes != null) {
                for (int mode : afModes) {
                    if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        supportsContinuousPicture = true;
                        break;
                    }
                }
            }

            // The new generation is captured in genId and handed to CameraStateCallback, so later
            // bumps can mark this session as stale.
            cameraGeneration++;
            int genId = cameraGeneration;
            // A dedicated thread receives the camera and image callbacks, which keeps frame work
            // off the main thread.
            HandlerThread thread = new HandlerThread("qr-camera");
            thread.start();
            cameraThread = thread;
            Handler cameraHandler = new Handler(thread.getLooper());
            // With maxImages set to 2, at most two frames can be held at once.
            ImageReader reader = ImageReader.newInstance(
                    analysisSize.getWidth(), analysisSize.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(new CameraFrameListener(this), cameraHandler);
            imageReader = reader;
            this.previewSize = previewSize;

            // The buffer size is set before the Surface is made from the texture, and
            // configureTransform scales that same size to the view.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            configureTransform(previewSize);
            Surface previewSurface = new Surface(surfaceTexture);
            manager.openCamera(cameraId, new CameraStateCallback(genId, this, previewSurface, reader,
                    cameraHandler, supportsContinuousPicture), cameraHandler);
        } catch (Exception ignored) {
            // Any camera failure releases what was opened so far.
            releaseCamera();
        }
    }

    /**
     * Each close failure is swallowed, so the rest are still released. Every field ends null,
     * which lets startCamera run again.
     */
    public final void releaseCamera() {
        // Invalidate the current generation so callbacks from earlier sessions are ignored.
        // Close each resource before nulling.
        cameraGeneration++;
        try {
            if (captureSession != null) captureSession.close();
        } catch (Exception ignored) {
        }
        captureSession = null;
        try {
            if (cameraDevice != null) cameraDevice.close();
        } catch (Exception ignored) {
        }
        cameraDevice = null;
        try {
            if (imageReader != null) imageReader.close();
        } catch (Exception ignored) {
        }
        imageReader = null;
        // quitSafely lets callbacks already queued finish before the thread ends.
        if (cameraThread != null) cameraThread.quitSafely();
        cameraThread = null;
    }

    /** Center-crops the preview buffer into the TextureView for the current display rotation. */
    public final void configureTransform(Size size) {
        TextureView textureView = this.textureView;
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        // Before layout the view has zero size, so no transform is set.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        @SuppressWarnings("deprecation")
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;
        // At 90 or 270 degrees the buffer is fitted as a swapped rectangle, scaled up to cover the
        // view, and then rotated.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF bufferRect = new RectF(0, 0, size.getHeight(), size.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Example: a 2400×1080 view with a 1920×1080 buffer gives max(1080/1080, 2400/1920) =
            // 1.25; the larger ratio makes the preview cover the view and crop the rest.
            float scale = Math.max(viewHeight / size.getHeight(), viewWidth / size.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // 90 × (rotation − 2) is 90° for ROTATION_270 (3) and −90° for ROTATION_90 (1).
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else {
            // Example: a 1080×2400 view with a 1920×1080 buffer gives scale max(1080/1080,
            // 2400/1920) = 1.25, so x scale is 1080·1.25/1080 = 1.25 and y scale is 1920·1.25/2400
            // = 1.0, which crops the sides.
            float scale = Math.max(viewWidth / size.getHeight(), viewHeight / size.getWidth());
            matrix.setScale(size.getHeight() * scale / viewWidth, size.getWidth() * scale / viewHeight,
                    centerX, centerY);
            if (rotation == Surface.ROTATION_180) matrix.postRotate(180, centerX, centerY);
        }
        // Hands the matrix to the main thread through MainUiTask kind 5.
        mainHandler.post(new MainUiTask(this, matrix, 5));
    }
}

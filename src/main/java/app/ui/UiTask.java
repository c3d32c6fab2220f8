/*
 * Bundles several Runnable bodies chosen by kind: posting latency data, showing and later removing
 * a bottom toast, decoding a QR code from an image, and running a download that ends in an
 * UpdateState. first, second and third carry the captured values, and their types depend on kind.
 * The toast branch schedules a kind 2 task on the host's handler to remove the toast after four
 * seconds. The image and download branches hand their results on through the holder's handler or
 * main-thread callback.
 */
package app.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

import com.google.zxing.RGBLuminanceSource;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.io.CloseableKt;

import java.io.InputStream;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    /**
     * Any value other than 0 to 3, negatives included, runs the download branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public UiTask(MainActivity host, Object label, FrameLayout root, int kind) {
        this.kind = kind;
        this.first = host;
        this.second = label;
        this.third = root;
    }

    /**
     * Unlike the other constructor, the first parameter is stored in second and the second in
     * first, so callers must pass them in this order.
     */
    public UiTask(Object second, Object first, Object third, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                PendingCheck test = (PendingCheck) this.second;
                MainActivity host = (MainActivity) this.first;
                JSONObject body = (JSONObject) this.third;
                // Posts only when the check passes. Any exception is swallowed, including the one
                // raised when api was never set, so a failed post is silent.
                if (((Boolean) test.get()).booleanValue()) {
                    try {
                        AccountClient apiClient = host.api;
                        if (apiClient != null) {
                            AccountClient.requestWithDefaults(apiClient, "/latency", "POST", body, 8);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                    } catch (Exception unused) {
                        return;
                    }
                }
                return;
            }
            case 1: {
                MainActivity host = (MainActivity) this.first;
                String message = (String) this.second;
                FrameLayout root = (FrameLayout) this.third;
                // Only one toast is shown at a time, so the previous one is removed first.
                View old = host.toastView;
                if (old != null) {
                    root.removeView(old);
                }
                ViewFactory helper = host.ui;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView toast = ViewFactory.createDefaultText(helper, message, 14.0f, VpnUtils.currentTheme.textPrimary, 8);
                ViewFactory helper2 = host.ui;
                if (helper2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                Theme theme = VpnUtils.currentTheme;
                toast.setBackground(ViewFactory.createDefaultRoundedDrawable(helper2, theme.cardColor, 12.0f, theme.border, 8));
                ViewFactory helper3 = host.ui;
                if (helper3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                // Padding is 16 horizontally and 12 vertically, in units converted by the ui
                // helper's dp.
                int left = helper3.dp(16);
                ViewFactory helper4 = host.ui;
                if (helper4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int top = helper4.dp(12);
                ViewFactory helper5 = host.ui;
                if (helper5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int right = helper5.dp(16);
                ViewFactory helper6 = host.ui;
                if (helper6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                toast.setPadding(left, top, right, helper6.dp(12));
                ViewFactory helper7 = host.ui;
                if (helper7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                toast.setElevation(helper7.dp(6));
                // A polite live region, so screen readers announce the toast's text.
                toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                toast.setOnClickListener(new ScreenClickHandler(root, toast, host, 2));
                ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                ViewFactory helper8 = host.ui;
                if (helper8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int leftMargin = helper8.dp(16);
                ViewFactory helper9 = host.ui;
                if (helper9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int rightMargin = helper9.dp(16);
                View bottomBar = host.bottomBar;
                // The bottom margin lifts the toast above the bottom bar. An absent bar, or one
                // not yet laid out, counts as height 0, which leaves only the 12 dp gap.
                int barHeight = bottomBar != null ? bottomBar.getHeight() : 0;
                ViewFactory helper10 = host.ui;
                if (helper10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int gap = helper10.dp(12);
                params.setMargins(leftMargin, 0, rightMargin, barHeight + gap);
                root.addView(toast, params);
                // Recorded as the current toast, the reference that kind 2 compares against.
                host.toastView = toast;
                Animations.fadeIn(toast, 0L, 26);
                // Removal is scheduled 4000 ms later on the host's main handler, with the same
                // toast and root.
                host.mainHandler.postDelayed(new UiTask(host, toast, root, 2), 4000L);
                return;
            }
            case 2: {
                MainActivity host = (MainActivity) this.first;
                TextView label = (TextView) this.second;
                FrameLayout root = (FrameLayout) this.third;
                View current = host.toastView;
                // Removes the toast only if it is still the current one. If a newer toast replaced
                // it, this late task does nothing, so the newer toast and its reference are left
                // alone.
                if (current == label) {
                    root.removeView(label);
                    host.toastView = null;
                    return;
                }
                return;
            }
            case 3: {
                ContentResolver resolver = (ContentResolver) this.second;
                Uri uri = (Uri) this.first;
                ImageHolder holder = (ImageHolder) this.third;
                String result = null;
                try {
                    // The first pass reads only the image dimensions, without allocating pixels.
                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    boundsOptions.inJustDecodeBounds = true;
                    InputStream boundsInput = resolver.openInputStream(uri);
                    if (boundsInput != null) {
                        // On failure, the stream is closed with the error attached and the error
                        // is rethrown. Otherwise it is closed normally afterwards, as Kotlin's use
                        // block does.
                        try {
                            BitmapFactory.decodeStream(boundsInput, null, boundsOptions);
                        } catch (Throwable thrown) {
                            try {
                                throw thrown;
                            } catch (Throwable rethrown) {
                                CloseableKt.closeFinally(boundsInput, thrown);
                                throw rethrown;
                            }
                        }
                        CloseableKt.closeFinally(boundsInput, null);
                    }

                    // halve the size until the longer side fits in 2048 pixels
                    int sampleSize = 1;
                    // Example: a longest side of 5000 px tries 1 (5000) and 2 (2500), then stops
                    // at 4 (1250). A size of 0 or less keeps 1.
                    int max = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
                    while (max / sampleSize > 2048) {
                        sampleSize *= 2;
                    }
                    Bitmap bitmap = null;
                    InputStream sampleInput = resolver.openInputStream(uri);
                    if (sampleInput != null) {
                        try {
                            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                            sampleOptions.inSampleSize = sampleSize;
                            bitmap = BitmapFactory.decodeStream(sampleInput, null, sampleOptions);
                        } catch (Throwable thrown) {
                            try {
                                throw thrown;
                            } catch (Throwable rethrown) {
                                CloseableKt.closeFinally(sampleInput, thrown);
                                throw rethrown;
                            }
                        }
                        CloseableKt.closeFinally(sampleInput, null);
                    }
                    if (bitmap != null) {
                        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
                        // Pixels are copied out row by row with a stride equal to the width. The
                        // bitmap is then recycled before QR decoding, so its memory is released
                        // early.
                        int[] pixels = new int[bitmapWidth * bitmapHeight];
                        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        bitmap.recycle();
                        result = QrDecoder.decodeText(new RGBLuminanceSource(bitmapWidth, bitmapHeight, pixels), true);
                    }
                } catch (Exception | OutOfMemoryError error) {
                    result = null;
                }
                // The result, null included, is posted to the holder's handler once per run.
                holder.handler.post(new ImageResultTask(holder, result, 0));
                return;
            }
            default: {
                ActionHandler download = (ActionHandler) this.second;
                StateHolder holder = (StateHolder) this.first;
                UpdateInfo info = (UpdateInfo) this.third;
                // ref is shared only with the progress callback; this branch never reads it.
                ObjectRef ref = new ObjectRef();
                UpdateState state = null;
                try {
                    StateCallback progress = new StateCallback(ref, holder, info);
                    // A thrown exception, or a result that is not a FileEntry, falls back to
                    // FallbackEvent.
                    state = (FileEntry) download.invoke(progress);
                } catch (Exception ignored){

                }
                if (state == null) {
                    state = new FallbackEvent(info);
                }
                // The state is written under holder's lock, then passed to the main-thread
                // callback as a kind 9 MainUiTask.
                synchronized (holder) {
                    holder.state = state;
                }
                holder.mainThread.invoke(new MainUiTask(holder, state, 9));
            }
        }
    }
}

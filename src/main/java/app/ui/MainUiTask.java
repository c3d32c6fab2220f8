/*
 * Runs one of several small main-thread UI jobs, selected by kind; target and payload are untyped
 * and cast inside each case, so whoever posts it must pass the types that kind expects. Kind 2
 * builds a dismissible notice at the bottom of the window and posts kind 4 to remove it later.
 * Kind 3 finishes a text fade, kind 6 redraws home widgets and the quick tile, and any kind above
 * 8 broadcasts an update to listeners.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.HomeWidget;
import com.talvenia.app.MainActivity;
import com.talvenia.app.QuickTile;
import com.talvenia.app.R;
import com.talvenia.app.HomeWidgetUpdater;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MainUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * kind first, then the MainActivity as target; used by the cases that act on the activity.
     */
    public MainUiTask(int kind, MainActivity mainActivity, Object payload) {
        this.kind = kind;
        this.target = mainActivity;
        this.payload = payload;
    }

    /**
     * Payload first, target second, kind last; kind 2 uses it to post kind 4 with the decor frame
     * as payload and the notice as target.
     */
    public MainUiTask(Object payload, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Button button = (Button) this.payload;
                MainActivity context = (MainActivity) this.target;
                button.setText(context.getString(R.string.copy_wechat_id));
                return;
            case 1:
                MainActivity activity = (MainActivity) this.target;
                DeviceRemovalTask task = (DeviceRemovalTask) this.payload;
                // Runs the removal task only while the activity is alive and the app is still
                // signed in.
                if (!activity.isFinishing() && activity.signedIn) {
                    task.invoke();
                    return;
                }
                return;
            case 2:
                MainActivity host = (MainActivity) this.target;
                String explanation = (String) this.payload;
                // Does nothing once the user has signed out or the activity is finishing.
                if (host.signedIn && !host.isFinishing()) {
                    // The notice kept in anchorView is removed first, so a new notice replaces the
                    // old one instead of stacking on it.
                    View anchor = host.anchorView;
                    if (anchor != null) {
                        View decorView = host.getWindow().getDecorView();
                        FrameLayout frameLayout = null;
                        if (decorView instanceof FrameLayout) {
                            frameLayout = (FrameLayout) decorView;
                        }
                        if (frameLayout != null) {
                            frameLayout.removeView(anchor);
                        }
                    }
                    ViewFactory ui = host.ui;
                    if (ui != null) {
                        View view = host.mainLayout;
                        // The height of mainLayout, or 0 if it is null, is added to the ui.dp(12)
                        // bottom margin, so the notice is lifted by that height.
                        int height = view != null ? view.getHeight() : 0;
                        Intrinsics.checkNotNullParameter(explanation, "text");
                        View decor = host.getWindow().getDecorView();
                        FrameLayout decorFrame = null;
                        if (decor instanceof FrameLayout) {
                            decorFrame = (FrameLayout) decor;
                        }
                        if (decorFrame == null) {
                            // When the decor view is not a FrameLayout, no notice is shown and
                            // anchorView is cleared.
                            anchor = null;
                        } else {
                            LinearLayout notice = ui.createRow();
                            Theme theme = VpnUtils.currentTheme;
                            notice.setBackground(ViewFactory.createDefaultRoundedDrawable(ui, theme.cardColor, 12.0f, theme.border, 8));
                            notice.setPaddingRelative(ui.dp(14), ui.dp(6), ui.dp(4), ui.dp(6));
                            notice.setElevation(ui.dp(6));
                            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                            notice.addView(ui.createIcon(R.drawable.ic_info_circle, VpnUtils.currentTheme.accent), ViewFactory.createLayoutParams(ui, ui.dp(18), ui.dp(18), 0, 0, 0, 0, 0, 252));
                            notice.addView(ViewFactory.createDefaultText(ui, explanation, 14.0f, VpnUtils.currentTheme.textPrimary, 8), ViewFactory.createLayoutParams(ui, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 4, 10, 0, 0, 192));
                            ImageButton imageButton = new ImageButton(host);
                            imageButton.setScaleType(ImageView.ScaleType.CENTER);
                            imageButton.setBackground(ui.createRipple(null, 20.0f, VpnUtils.currentTheme.rippleColor));
                            imageButton.setContentDescription(host.getString(R.string.dismiss_notice));
                            imageButton.setImageDrawable(ui.createTintedIcon(R.drawable.ic_close, VpnUtils.currentTheme.textSecondary, 20));
                            imageButton.setOnClickListener(new ActionClickListener(decorFrame, notice, 5));
                            notice.addView(imageButton, ViewFactory.createLayoutParams(ui, ui.dp(40), ui.dp(40), 0, 0, 4, 0, 0, 220));
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                            layoutParams.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(12) + height);
                            decorFrame.addView(notice, layoutParams);
                            Animations.fadeIn(notice, 0L, 26);
                            anchor = notice;
                            // Removal is posted on the notice itself as kind 4 after 6000 ms.
                            notice.postDelayed(new MainUiTask(decorFrame, notice, 4), 6000L);
                        }
                        host.anchorView = anchor;
                        return;
                    }
                    // Reached only when ui is null, reported as an uninitialized property.
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                return;
            case 3:
                TextView textView = (TextView) this.payload;
                CharSequence finalText = (CharSequence) this.target;
                // A text queued for this view in Animations.pendingTexts takes precedence over the
                // one carried here, and removing it clears that queue entry; the view then fades
                // back to full opacity over 140 ms.
                CharSequence pending = (CharSequence) Animations.pendingTexts.remove(textView);
                if (pending != null) {
                    finalText = pending;
                }
                textView.setText(finalText);
                textView.animate().alpha(1.0f).setDuration(140L).start();
                return;
            case 4:
                FrameLayout parent = (FrameLayout) this.payload;
                LinearLayout notice = (LinearLayout) this.target;
                // Kind 4 detaches the notice that kind 2 added to the decor frame.
                parent.removeView(notice);
                return;
            case 5:
                QrScanner qrScanner = (QrScanner) this.payload;
                Matrix matrix = (Matrix) this.target;
                // Applies the scanner's transform matrix to its TextureView on the main thread.
                qrScanner.textureView.setTransform(matrix);
                break;
            case 6:
                Context ctx = (Context) this.payload;
                kotlin.jvm.functions.Function0 completion = (kotlin.jvm.functions.Function0) this.target;
                try {
                    // The signature is recomputed even when no widget or tile exists to redraw.
                    VpnHelper.lastSignature = VpnHelper.computeSignature(ctx);
                    AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
                    int[] widgetIds;
                    // A missing AppWidgetManager or a null id array both count as no widgets.
                    if (manager == null || (widgetIds = manager.getAppWidgetIds(new ComponentName(ctx, HomeWidget.class))) == null) {
                        widgetIds = new int[0];
                    }
                    // Only redraw when a home widget or the quick tile is present.
                    if (widgetIds.length != 0 || QuickTile.instance != null) {
                        // One ViewState built from a single snapshot feeds both the widgets and
                        // the tile, so they show the same state.
                        ViewState state = VpnUtils.buildStatus(VpnHelper.snapshot(ctx));
                        HomeWidgetUpdater.updateWidgets(ctx, widgetIds, state);
                        QuickTile tile = QuickTile.instance;
                        if (tile != null) {
                            QuickTile.applyState(tile, state);
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged by exception class name only, and the finally block
                    // still runs the completion, so a waiting caller continues whether or not
                    // drawing succeeded.
                    Log.i("TalveNia", "quick controls not drawn: ".concat(e.getClass().getSimpleName()));
                } finally {
                    if (completion != null) {
                        completion.invoke();
                    }
                }
                return;
            case 7:
                QuickTile tile = (QuickTile) this.payload;
                TileAction action = (TileAction) this.target;
                // Kind 7 hands the tile action to QuickTile to launch the matching activity.
                QuickTile.launchActivity(tile, action);
                return;
            case 8:
                SignInScreen screen = (SignInScreen) this.payload;
                EditText codeInput = (EditText) this.target;
                // Skips focus when the screen has finished or the field is detached.
                if (!screen.finished && codeInput.isAttachedToWindow()) {
                    codeInput.requestFocus();
                    // The keyboard is requested implicitly and only if the InputMethodManager
                    // service is available; focus is requested either way.
                    InputMethodManager inputMethodManager = screen.activity.getSystemService(InputMethodManager.class);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any kind above 8 lands here; iterating a CopyOnWriteArrayList works on a
                // snapshot, so listeners added or removed during a callback do not affect this
                // pass.
                StateHolder broadcaster = (StateHolder) this.payload;
                UpdateState event = (UpdateState) this.target;
                for (kotlin.jvm.functions.Function1 listener : (CopyOnWriteArrayList<kotlin.jvm.functions.Function1>) broadcaster.listeners) {
                    listener.invoke(event);
                }
                return;
        }
    }
}

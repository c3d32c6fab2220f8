/*
 * Draws a tab-like item with its label at the bottom, set by gravity and padding. Above the label,
 * onDraw paints a pill when the item is selected, then the tinted icon, then an optional dot at
 * the icon's top-right, and finally the text. Colors are read from VpnUtils.currentTheme at
 * construction, so a theme change is only seen by views built after it.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class IconTextView extends TextView {
    public final Paint activePaint;
    public final ViewFactory dimens;
    public final Paint dotPaint;
    public final Drawable icon;
    public final boolean selected;
    public final boolean showDot;

    /**
     * iconRes must name an existing drawable, or checkNotNull throws. mutate keeps the tint from
     * reaching other users of the same drawable.
     */
    public IconTextView(MainActivity mainActivity, String label, int iconRes, boolean selected, boolean showDot) {
        super(mainActivity);
        this.selected = selected;
        this.showDot = showDot;
        this.dimens = new ViewFactory(mainActivity);
        // A selected item tints both icon and text with the accent color; otherwise both use
        // textSecondary.
        int tint = selected ? VpnUtils.currentTheme.accent : VpnUtils.currentTheme.textSecondary;
        Drawable drawable = mainActivity.getDrawable(iconRes);
        Intrinsics.checkNotNull(drawable);
        Drawable tinted = drawable.mutate();
        tinted.setTint(tint);
        this.icon = tinted;
        Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(VpnUtils.currentTheme.accentContainer);
        this.activePaint = activePaint;
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(VpnUtils.currentTheme.dangerText);
        this.dotPaint = dotPaint;
        setText(label);
        setContentDescription(label);
        setTextSize(12.0f);
        setTextColor(tint);
        // Font weight 600 when selected, 500 otherwise.
        setTypeface(this.dimens.getTypeface(selected ? 600 : 500));
        // The 11dp bottom padding puts the label
        // below the icon drawn in onDraw.
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setIncludeFontPadding(false);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setSelected(selected);
        setPadding(this.dimens.dp(4), 0, this.dimens.dp(4), this.dimens.dp(11));
        // The ripple has no content or mask layer, and its radius is limited to 32dp.
        RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(VpnUtils.currentTheme.rippleColor), null, null);
        rippleDrawable.setRadius(this.dimens.dp(32));
        setBackground(rippleDrawable);
    }

    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float centerX = ((float) getWidth()) / 2.0f;
        ViewFactory viewFactory = this.dimens;
        // The pill spans 7dp to 35dp vertically and 56dp across centerX, with ends rounded at half
        // its height. At density 2: top 14, height 56, x from centerX−56 to centerX+56.
        float pillTop = viewFactory.density * 7.0f;
        float pillHeight = viewFactory.density * 28.0f;
        float cornerRadius = pillHeight / ((float) 2);
        if (this.selected) {
            canvas.drawRoundRect(centerX - (28.0f * viewFactory.density), pillTop, (28.0f * viewFactory.density) + centerX, pillTop + pillHeight, cornerRadius, cornerRadius, this.activePaint);
        }
        // The icon is a 24dp square centered in the pill. At density 2, halfIcon is 24 and iconY
        // is 14 + 28 = 42, so the icon spans y 18..66.
        int halfIcon = viewFactory.dp(12);
        int iconY = (int) ((pillHeight / ((float) 2)) + pillTop);
        int iconX = (int) centerX;
        Drawable drawable = this.icon;
        // Bounds are set on every draw, so the icon follows width changes.
        drawable.setBounds(iconX - halfIcon, iconY - halfIcon, iconX + halfIcon, iconY + halfIcon);
        drawable.draw(canvas);
        if (this.showDot) {
            // The dot is centered on the icon's right edge, 2dp below its top, with a 4dp radius.
            canvas.drawCircle(((float) halfIcon) + centerX, ((float) (iconY - halfIcon)) + (2.0f * viewFactory.density), 4.0f * viewFactory.density, this.dotPaint);
        }
        // Called last so the label paints on top of the pill and icon.
        super.onDraw(canvas);
    }
}

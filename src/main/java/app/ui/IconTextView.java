package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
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
     * i must name an existing drawable, or checkNotNull throws. mutate keeps the tint from
     * reaching other users of the same drawable.
     */
    public IconTextView(MainActivity mainActivity, String str, int i, boolean selected, boolean showDot) {
        super(mainActivity);
        this.selected = selected;
        this.showDot = showDot;
        this.dimens = new ViewFactory(mainActivity);
        int i2 = selected ? VpnUtils.currentTheme.accent : VpnUtils.currentTheme.textSecondary;
        Drawable drawable = mainActivity.getDrawable(i);
        Intrinsics.checkNotNull(drawable);
        Drawable mutate = drawable.mutate();
        mutate.setTint(i2);
        this.icon = mutate;
        Paint paint = new Paint(1);
        paint.setColor(VpnUtils.currentTheme.accentContainer);
        this.activePaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(VpnUtils.currentTheme.dangerText);
        this.dotPaint = paint2;
        setText(str);
        setContentDescription(str);
        setTextSize(12.0f);
        setTextColor(i2);
        setTypeface(this.dimens.getTypeface(selected ? 600 : 500));
        // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL. The 11dp bottom padding puts the label
        // below the icon drawn in onDraw.
        setGravity(81);
        setIncludeFontPadding(false);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setSelected(selected);
        setPadding(this.dimens.dp(4), 0, this.dimens.dp(4), this.dimens.dp(11));
        RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(VpnUtils.currentTheme.rippleColor), null, null);
        rippleDrawable.setRadius(this.dimens.dp(32));
        setBackground(rippleDrawable);
    }

    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float width = ((float) getWidth()) / 2.0f;
        ViewFactory viewFactory = this.dimens;
        float f = viewFactory.density * 7.0f;
        float f2 = viewFactory.density * 28.0f;
        float f3 = f2 / ((float) 2);
        if (this.selected) {
            // The pill is 56dp wide and 28dp tall, starts 7dp from the top and is centred. The
            // 24dp icon is centred in it at y = 21dp.
            canvas.drawRoundRect(width - (28.0f * viewFactory.density), f, (28.0f * viewFactory.density) + width, f + f2, f3, f3, this.activePaint);
        }
        int dp = viewFactory.dp(12);
        int i = (int) ((f2 / ((float) 2)) + f);
        int i2 = (int) width;
        Drawable drawable = this.icon;
        drawable.setBounds(i2 - dp, i - dp, i2 + dp, i + dp);
        drawable.draw(canvas);
        if (this.showDot) {
            // A 4dp dot at the icon's top-right corner, 2dp lower.
            canvas.drawCircle(((float) dp) + width, ((float) (i - dp)) + (2.0f * viewFactory.density), 4.0f * viewFactory.density, this.dotPaint);
        }
        // super draws last, so the text sits over the pill and icon.
        super.onDraw(canvas);
    }
}

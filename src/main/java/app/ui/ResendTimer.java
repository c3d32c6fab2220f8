/*
 * Counts down a sign-in screen's resend window on a button. Each run sets the button's label,
 * color and enabled state, then schedules the next run on the button until the deadline passes. It
 * stops early once the screen is finished or the button is detached.
 */
package app.ui;

import android.os.SystemClock;

import com.talvenia.app.R;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ResendTimer implements Runnable {
    public final SignInScreen screen;
    public final DimmableButton button;
    public ResendTimer(SignInScreen screen, DimmableButton button) {
        this.screen = screen;
        this.button = button;
    }
    @Override
    public void run() {
        SignInScreen screen = this.screen;
        if (screen.finished) return;
        DimmableButton button = this.button;
        if (button.getParent() == null) return;
        long now = SystemClock.elapsedRealtime();
        // Rounds up, so 2500 ms left shows 3 seconds, and the count reaches 0 only once the
        // deadline itself is reached.
        int seconds = screen.resendDeadline <= now ? 0 : (int)((screen.resendDeadline - now + 999) / 1000);

        if (!screen.busy) {
            button.setText(seconds > 0
                    ? screen.activity.getString(R.string.resend_in, Integer.valueOf(seconds))
                    : screen.resolveString(R.string.resend_code));
        }
        // While waiting, the text is white at about 45% opacity, since 0.45 × 255 rounds to 115
        // for the alpha byte.
        button.setTextColor(seconds > 0 ? (MathKt.roundToInt(0.45F * 255) << 24) | 0xFFFFFF : -5718017);
        button.setEnabled(seconds == 0 && !screen.busy);
        // Drops any queued run of this task, so only one countdown chain is ever scheduled on the
        // button.
        button.removeCallbacks(this);

        if (seconds > 0) {
            // wake up at the next whole-second boundary
            long leftMs = screen.resendDeadline - now - (seconds - 1) * 1000L;
            // Example: with 2500 ms left, leftMs is 500, so the next run comes when 2 seconds
            // remain. The clamp keeps the delay between 50 and 1000 ms.
            long delay = RangesKt.coerceIn(leftMs, 50, 1000);
            button.postDelayed(this, delay);
        }
    }
}

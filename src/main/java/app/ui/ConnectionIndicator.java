/*
 * Builds the connect control from three children stacked at the centre of a FrameLayout: a glow
 * ring, a spinner and a power button. The string state decides the look. "connected" gets the
 * connected colour and a pulsing ring, "connecting" gets a visible, rotating spinner, and any
 * other value gets neither. setState applies the static part and updateAnimations starts or stops
 * the two looping animators. Those animators run only while the view is visible, attached and
 * system animations are enabled. Visibility changes call updateAnimations again, and detaching
 * cancels both animators.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.talvenia.app.MainActivity;

import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class ConnectionIndicator extends FrameLayout {
   public ObjectAnimator pulseAnimator;
   public ObjectAnimator rotateAnimator;
   public final GlowCircleView ring;
   public String state;
   public boolean visible;
   public final ConnectingSpinner spinner;
   public final PowerButtonView center;
   public boolean instant;

   public ConnectionIndicator(MainActivity activity, String state) {
      super(activity);
      float density = activity.getResources().getDisplayMetrics().density;
      this.ring = new GlowCircleView(activity);
      this.spinner = new ConnectingSpinner(activity);
      this.center = new PowerButtonView(activity, state);
      this.state = state;
      this.setClipChildren(false);
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      this.ring.animateTo(state.equals("connected") ? VpnUtils.currentTheme.connectedColor : VpnUtils.currentTheme.accent, false);
      // Applies the ring alpha without animating. The view is not attached yet and visible is
      // still false, so updateAnimations starts nothing here.
      this.setState(state, false);
      int spinnerVisibility;
      // The spinner is shown only for "connecting"; INVISIBLE keeps its layout space.
      if (state.equals("connecting")) {
         spinnerVisibility = View.VISIBLE;
      } else {
         spinnerVisibility = View.INVISIBLE;
      }

      this.spinner.setVisibility(spinnerVisibility);
      // Sizes are in dp converted to pixels: ring 172, spinner 150, button 124, so the ring shows
      // around the spinner and the spinner around the button. At density 2.0 the ring is 344 px.
      this.addView(this.ring, new FrameLayout.LayoutParams(MathKt.roundToInt(172 * density), MathKt.roundToInt(172 * density), Gravity.CENTER));
      this.addView(this.spinner, new FrameLayout.LayoutParams(MathKt.roundToInt(150 * density), MathKt.roundToInt(150 * density), Gravity.CENTER));
      this.addView(this.center, new FrameLayout.LayoutParams(MathKt.roundToInt(124 * density), MathKt.roundToInt(124 * density), Gravity.CENTER));
      // The indicator itself is the clickable, focusable view, so its pressed and focused states
      // are copied down to the centre button.
      this.center.setDuplicateParentStateEnabled(true);
      this.setClickable(true);
      this.setFocusable(true);
   }

   public final String getState() {
      return this.state;
   }

   @Override
   public final void onDetachedFromWindow() {
      this.stopPulse();
      Animator rotate = this.rotateAnimator;
      if (rotate != null) {
         rotate.cancel();
      }

      this.rotateAnimator = null;
      super.onDetachedFromWindow();
   }

   @Override
   public final void onVisibilityAggregated(boolean isVisible) {
      super.onVisibilityAggregated(isVisible);
      this.visible = isVisible;
      this.updateAnimations();
   }

   public final void setState(String state, boolean animate) {
      float alpha;
      // 0.2 dims the ring behind the spinner. 0.35 is also the pulse's starting alpha, so the
      // pulse begins without a jump.
      if (state.equals("connecting")) {
         alpha = 0.2F;
      } else {
         alpha = 0.35F;
      }

      this.state = state;
      this.ring.animateTo(state.equals("connected") ? VpnUtils.currentTheme.connectedColor : VpnUtils.currentTheme.accent, animate);
      this.spinner.setVisibility(state.equals("connecting") ? View.VISIBLE : View.INVISIBLE);
      View ring = this.ring;
      // Cancels any running ring fade so that an older animation's values or end action can't
      // override this state change.
      ring.animate().cancel();
      // While instant is true, updateAnimations won't start the pulse, which keeps it from
      // fighting the 250 ms fade. The end action runnable receives this view.
      this.instant = animate;
      if (animate) {
         ring.animate().alpha(alpha).scaleX(1.0F).scaleY(1.0F).setDuration(250L).withEndAction(new ViewRunnable(2, this)).start();
      } else {
         ring.setAlpha(alpha);
         ring.setScaleX(1.0F);
         ring.setScaleY(1.0F);
         this.updateAnimations();
      }
   }

   /**
    * The field is cleared before cancel, so a later updateAnimations sees no pulse and can start a
    * new one.
    */
   public final void stopPulse() {
      Animator pulse = this.pulseAnimator;
      if (pulse != null) {
         this.pulseAnimator = null;
         pulse.cancel();
         // The ring is reset only when connected. In other states setState owns the alpha (0.2 for
         // connecting), and resetting it here would overwrite that.
         if (Intrinsics.areEqual(this.state, "connected")) {
            View ring = this.ring;
            ring.setAlpha(0.35F);
            ring.setScaleX(1.0F);
            ring.setScaleY(1.0F);
         }
      }

   }

   public final void updateAnimations() {
      int enabled;
      // enabled is set only when the view is visible, attached and
      // ValueAnimator.areAnimatorsEnabled() is true; that call is false when the system animator
      // duration scale is zero.
      if (this.visible && this.isAttachedToWindow()) {
         WeakHashMap views = Animations.pendingTexts;
         if (ValueAnimator.areAnimatorsEnabled()) {
            enabled = 1;
         } else {
            enabled = 0;
         }
      } else {
         enabled = 0;
      }

      if (enabled != 0 && Intrinsics.areEqual(this.state, "connected")) {
         // The null check keeps repeated calls from stacking pulses; only one pulse animator
         // exists at a time.
         if (this.pulseAnimator == null && !this.instant) {
            View ring = this.ring;
            ring.setAlpha(0.35F);
            ring.setScaleX(1.0F);
            ring.setScaleY(1.0F);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, new float[]{1.0F, 1.06F});
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, new float[]{1.0F, 1.06F});
            PropertyValuesHolder fade = PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0.35F, 0.12F});
            ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(ring, scaleX, scaleY, fade);
            pulse.setDuration(2400L);
            // Repeating forever in reverse, the ring grows to 1.06 while fading from
            // 0.35 to 0.12 over 2.4s, then runs back.
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setInterpolator(new AccelerateDecelerateInterpolator());
            pulse.start();
            this.pulseAnimator = pulse;
         }
      } else {
         // Leaving the connected state, or losing visibility, stops the pulse and, when still
         // connected, restores the resting ring values.
         this.stopPulse();
      }

      if (enabled != 0 && Intrinsics.areEqual(this.state, "connecting")) {
         // Returning here is safe because the spinner block is the last step of the method.
         if (this.rotateAnimator != null) {
            return;
         }

         View spinner = this.spinner;
         // Starting from the current rotation lets a restarted spin continue from where the
         // cancelled one stopped instead of snapping back.
         float[] angles = new float[]{spinner.getRotation(), spinner.getRotation() + 360.0F};
         ObjectAnimator rotate = ObjectAnimator.ofFloat(spinner, View.ROTATION, angles);
         // One full turn every 1.2 s, repeated without end; the linear interpolator keeps the
         // speed constant across repeats.
         rotate.setDuration(1200L);
         rotate.setRepeatCount(ValueAnimator.INFINITE);
         rotate.setInterpolator(new LinearInterpolator());
         rotate.start();
         this.rotateAnimator = rotate;
      } else {
         Animator rotate = this.rotateAnimator;
         if (rotate != null) {
            rotate.cancel();
         }

         this.rotateAnimator = null;
      }

   }
}

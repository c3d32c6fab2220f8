package app.ui

import android.animation.ValueAnimator
import kotlin.jvm.functions.Function1

/** Passes the value between [from] and [to] at the animated fraction, clamped to that range. */
class RangeUpdateListener(
    val callback: Function1<Double, Any?>,
    val from: Double,
    val to: Double,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val fraction = animator.animatedValue as Float
        callback.invoke(
            when {
                // Overshooting fractions are pinned to the ends. From 10 to 20, a fraction of 0.25
                // gives 12.5 and 1.2 gives 20.
                fraction <= 0f -> from
                fraction >= 1f -> to
                else -> from + (to - from) * fraction
            }
        )
    }
}

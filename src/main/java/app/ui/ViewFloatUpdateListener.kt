/*
 * Feeds each animated Float into the progress of a RoundProgressView or ShimmerView, chosen by
 * kind, then redraws the view.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.View

class ViewFloatUpdateListener(
    val target: View,
    /** 0 drives a [RoundProgressView]; any other value a [ShimmerView]. */
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        when (kind) {
            0 -> (target as RoundProgressView).progress = value
            else -> (target as ShimmerView).progress = value
        }
        // Forces a redraw with the new progress.
        target.invalidate()
    }
}

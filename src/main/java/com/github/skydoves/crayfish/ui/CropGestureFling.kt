package com.github.skydoves.crayfish.ui

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

import com.github.skydoves.crayfish.geometry.FloatPoint

import kotlin.math.abs

/**
 * Inertia applied after the user lifts their fingers on the crop canvas.
 *
 * Exponential decay makes a fast flick travel far, then gradually decelerate.
 * Releases slower than this on both axes start no fling.
 */
const val MINIMUM_FLING_VELOCITY: Float = 60f

/**
 * Upper bound for fling velocity.
 */
const val MAXIMUM_FLING_VELOCITY: Float = 8_000f

/**
 * Animates crop pan inertia in source space and forwards frame deltas through
 * [onDelta]. The animation is cancelled as soon as [onDelta] returns false.
 */
suspend fun animateCropFling(velocity: Velocity, onDelta: (FloatPoint) -> Boolean) {
    // Non-finite axes are zeroed before clamping, because coerceIn would keep NaN.
    val clamped = finiteVelocity(velocity).let {
        val max = MAXIMUM_FLING_VELOCITY
        // Each axis is clamped on its own, so (9000, -9000) becomes (8000, -8000), and the
        // diagonal speed can reach about 11,314.
        Velocity(it.x.coerceIn(-max, max), it.y.coerceIn(-max, max))
    }

    // Ignore imperceptible releases.
    if (!isFlingWorthwhile(clamped)) return

    // The last reported position. It starts at the initial value, so the first delta is measured
    // from zero.
    var previous = Offset.Zero
    // Positions start at zero because only the deltas are forwarded, not an absolute offset.
    AnimationState(
        typeConverter = Offset.VectorConverter,
        initialValue = Offset.Zero,
        initialVelocityVector = AnimationVector2D(clamped.x, clamped.y),
    ).animateDecay(exponentialDecay()) {
        // Stop once the animated position is no longer finite.
        if (!value.x.isFinite() || !value.y.isFinite()) {
            // Once the position is not finite, every later delta would be too, so nothing more is
            // forwarded.
            cancelAnimation()
            return@animateDecay
        }
        // The decay reports an absolute position measured from zero, so each frame's delta is its
        // difference from the last frame. For example, positions 0, 12, 20 give deltas 12 then 8.
        val delta = value - previous
        previous = value

        // Frames with no movement are skipped, so onDelta only sees real motion and cannot cancel
        // on an empty step.
        if (delta == Offset.Zero) return@animateDecay
        // A false reply cancels the decay at once, so this frame's delta is the last one offered.
        if (!onDelta(FloatPoint(delta.x, delta.y))) {
            cancelAnimation()
        }
    }
}

/**
 * Each axis is handled separately. A NaN or infinite axis becomes 0 and the other axis is kept.
 */
fun finiteVelocity(velocity: Velocity): Velocity = Velocity(
    x = if (velocity.x.isFinite()) velocity.x else 0f,
    y = if (velocity.y.isFinite()) velocity.y else 0f,
)

/**
 * Either axis alone is enough, and the sign is ignored. For example, (-60, 0) flings, while (59,
 * 59) does not.
 */
fun isFlingWorthwhile(velocity: Velocity): Boolean =
    abs(velocity.x) >= MINIMUM_FLING_VELOCITY || abs(velocity.y) >= MINIMUM_FLING_VELOCITY

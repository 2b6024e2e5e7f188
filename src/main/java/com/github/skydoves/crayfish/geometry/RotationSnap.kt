package com.github.skydoves.crayfish.geometry

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/**
 * Straightens near-quarter-turn rotations.
 */
public object RotationSnap {

  /** How close to a 90° multiple a rotation must be before it is straightened. */
  public const val DEFAULT_THRESHOLD_DEGREES: Float = 5f

  /**
   * A 90° multiple is the snap target; an angle of 92° rounds to quarter index 1 and snaps to 90°.
   */
  private const val QUARTER_TURN: Float = 90f
  private const val FULL_TURN: Float = 360f

  /**
   * Snaps [degrees] to the nearest 90° multiple when within [thresholdDegrees]; otherwise returns
   * [degrees] unchanged. Never reduces the angle to a canonical range — see [normalize].
   */
  //
  // Non-finite angles become 0°. A non-finite or non-positive threshold disables snapping and the
  // angle passes through. A finite angle inside a finite threshold always snaps to a finite
  // multiple, so the output is finite by construction.
  public fun snap(
    degrees: Float,
    thresholdDegrees: Float = DEFAULT_THRESHOLD_DEGREES,
  ): Float {
    if (degrees.isFinite().not()) return 0f
    if (thresholdDegrees.isFinite().not() || thresholdDegrees <= 0f) return degrees

    // Rounds half away from zero, so 45° goes to 90° and -45° to -90°; ties only snap when the
    // threshold reaches 45°.
    val nearestQuarterTurn = QUARTER_TURN * round(degrees / QUARTER_TURN)
    val deviation = abs(degrees - nearestQuarterTurn)
    // The boundary is inclusive: at the default, 95° snaps to 90° but 95.1° stays.
    return if (deviation <= thresholdDegrees) nearestQuarterTurn else degrees
  }

  /** Whether [degrees] would be straightened at [thresholdDegrees]. */
  public fun isSnapping(
    degrees: Float,
    thresholdDegrees: Float = DEFAULT_THRESHOLD_DEGREES,
  ): Boolean = degrees.isFinite() && snap(degrees, thresholdDegrees) != degrees

  /**
   * Wraps [degrees] into `[0, 360)`.
   */
  //
  // Non-finite input is returned as 0°: `((x % 360) + 360) % 360` is NaN for NaN and +Inf, so the
  // naive mod-chain would hand the caller a NaN.
  public fun normalize(degrees: Float): Float {
    if (degrees.isFinite().not()) return 0f
    // Float % keeps the dividend's sign, so -30° gives -30 here and wraps to 330° below.
    val wrapped = degrees % FULL_TURN
    return if (wrapped < 0f) wrapped + FULL_TURN else wrapped
  }
}

// Rotation trigonometry in degrees; the engine works in degrees and converts only here.
private const val DEGREES_TO_RADIANS: Float = (PI / 180.0).toFloat()

// At quarter turns cos() and sin() return a tiny non-zero residue instead of an exact zero.
// Snapping that imperceptible remainder to zero keeps axis-aligned results exact.
private const val NEARLY_ZERO: Float = 1f / 4096f

/**
 * Example: 90° yields a cosine residue well under 1/4096, which is forced to exactly 0 so
 * axis-aligned rotations map corners without drift.
 */
internal fun cosDegrees(degrees: Float): Float = cos(degrees * DEGREES_TO_RADIANS).snapToZero()

internal fun sinDegrees(degrees: Float): Float = sin(degrees * DEGREES_TO_RADIANS).snapToZero()

/**
 * Any genuine value below 1/4096 is also flattened to zero, so angles within roughly 0.014° of a
 * quarter turn read as exact.
 */
private fun Float.snapToZero(): Float = if (abs(this) < NEARLY_ZERO) 0f else this

/**
 * Rotates [point] about [pivot] by an angle whose precomputed cosine and sine are [cos] and [sin],
 * in composed-graphics screen space (y axis pointing down).
 *
 * Passing the trigonometry in rather than the angle lets the caller rotate many points about one
 * pivot while evaluating cos and sin exactly once.
 */
internal fun rotateAbout(
  point: FloatPoint,
  pivot: FloatPoint,
  cos: Float,
  sin: Float,
): FloatPoint {
  // Works on the offset from the pivot so the pivot itself maps to itself.
  val x = point.x - pivot.x
  val y = point.y - pivot.y
  return FloatPoint(
    x = pivot.x + x * cos - y * sin,
    y = pivot.y + x * sin + y * cos,
  )
}

/**
 * Rotates [point] about [pivot] by the angle whose cosine and sine are [cos] and [sin], carrying
 * it from a viewport position into the crop's own unrotated local frame.
 *
 * This is the exact inverse of [rotateAbout]: given the cosine and sine of an angle θ, it undoes a
 * rotation of θ.
 */
internal fun unrotateAbout(
  point: FloatPoint,
  pivot: FloatPoint,
  cos: Float,
  sin: Float,
): FloatPoint {
  // Uses the transpose of the rotation matrix: the sin terms flip sign, which inverts the rotation
  // only while cos² + sin² is 1.
  val x = point.x - pivot.x
  val y = point.y - pivot.y
  return FloatPoint(
    x = pivot.x + x * cos + y * sin,
    y = pivot.y - x * sin + y * cos,
  )
}

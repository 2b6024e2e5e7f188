package com.github.skydoves.crayfish.geometry

import kotlin.math.abs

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
    val nearestQuarterTurn = QUARTER_TURN * kotlin.math.round(degrees / QUARTER_TURN)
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

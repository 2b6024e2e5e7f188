@file:JvmName("RotationSnapKt")

package com.github.skydoves.crayfish.geometry

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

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

package com.github.skydoves.crayfish.geometry

/** Immutable point (or vector) in float pixels. */
public data class FloatPoint(
  val x: Float,
  val y: Float,
) {
  /**
   * Componentwise sum; also moves a point by a vector.
   */
  public operator fun plus(other: FloatPoint): FloatPoint = FloatPoint(x + other.x, y + other.y)

  public companion object {
    public val Zero: FloatPoint = FloatPoint(0f, 0f)
  }
}

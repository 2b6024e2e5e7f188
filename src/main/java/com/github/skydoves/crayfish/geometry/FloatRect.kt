package com.github.skydoves.crayfish.geometry

/** Immutable rectangle in float pixels, by its edges. */
public data class FloatRect(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
) {
  /**
   * Negative when right lies left of left; such rectangles count as empty.
   */
  public val width: Float get() = right - left
  public val height: Float get() = bottom - top

  /** True when the rectangle has no area, or a NaN edge. */
  public val isEmpty: Boolean get() = !(width > 0f && height > 0f)

  /**
   * The midpoint of the edges, also for an inverted rectangle.
   */
  public val center: FloatPoint get() = FloatPoint((left + right) / 2f, (top + bottom) / 2f)

  public fun isFinite(): Boolean =
    left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite()

  /** Moves every edge outward by [delta]. */
  public fun inflate(delta: Float): FloatRect =
    FloatRect(left - delta, top - delta, right + delta, bottom + delta)

  /** Whether [other] lies inside this rectangle, edges included. */
  public operator fun contains(other: FloatRect): Boolean =
    other.left >= left && other.top >= top && other.right <= right && other.bottom <= bottom

  /** The corners, clockwise from the top left. */
  public fun corners(): List<FloatPoint> = listOf(
    FloatPoint(left, top),
    FloatPoint(right, top),
    FloatPoint(right, bottom),
    FloatPoint(left, bottom),
  )

  /**
   * bounding throws on an empty list, as minOf does.
   */
  public companion object {
    // A zero-area rectangle at the origin; isEmpty is true for it.
    public val Zero: FloatRect = FloatRect(0f, 0f, 0f, 0f)

    /** The smallest rectangle holding all [points]. */
    public fun bounding(points: List<FloatPoint>): FloatRect = FloatRect(
      left = points.minOf { it.x },
      top = points.minOf { it.y },
      right = points.maxOf { it.x },
      bottom = points.maxOf { it.y },
    )
  }
}

package com.github.skydoves.crayfish.geometry

/**
 * How the fitted image is placed in the viewport: scaled by [scale], mirrored by the flips and
 * rotated clockwise by [rotationDegrees] about the content centre, then moved by [offset]
 * (viewport pixels).
 */
public data class CropTransform(
  val offset: FloatPoint = FloatPoint.Zero,
  val scale: Float = 1f,
  val rotationDegrees: Float = 0f,
  val flipHorizontal: Boolean = false,
  val flipVertical: Boolean = false,
) {
  /** Non-finite offset becomes zero, non-finite or non-positive scale 1, non-finite rotation 0. */
  public fun sanitized(): CropTransform = copy(
    offset = if (offset.x.isFinite() && offset.y.isFinite()) offset else FloatPoint.Zero,
    scale = if (scale.isFinite() && scale > 0f) scale else 1f,
    rotationDegrees = if (rotationDegrees.isFinite()) rotationDegrees else 0f,
  )

  /** Where the corners of [contentBounds] land; flips only reorder them, so they are left out. */
  public fun mapCorners(contentBounds: FloatRect, pivot: FloatPoint): List<FloatPoint> {
    val cos = cosDegrees(rotationDegrees)
    val sin = sinDegrees(rotationDegrees)
    // Each corner is scaled about [pivot], turned about it, then moved by [offset]. For example,
    // scale 2 about (0, 0) takes (10, 5) to (20, 10).
    return contentBounds.corners().map { corner ->
      val scaled = FloatPoint(
        pivot.x + (corner.x - pivot.x) * scale,
        pivot.y + (corner.y - pivot.y) * scale,
      )
      rotateAbout(scaled, pivot, cos, sin) + offset
    }
  }

  public companion object {
    /**
     * All defaults: no move, scale 1, no turn and no flips.
     */
    public val Identity: CropTransform = CropTransform()
  }
}

package com.github.skydoves.crayfish.decode

import kotlin.math.max
import kotlin.math.min

/**
 * Immutable pixel rectangle using left, top, right, and bottom edge coordinates.
 *
 * The edges use left and top inclusive with right and bottom exclusive semantics, matching
 * Android's [android.graphics.Rect] convention.
 */
public data class ImageRegion(
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
) {
  /**
   * Width of this region, derived by subtracting [left] from [right].
   */
  public val width: Int get() = right - left

  /** Height of this region, derived by subtracting [top] from [bottom]. */
  public val height: Int get() = bottom - top

  /** True when the region has no area after applying right-exclusive and bottom-exclusive edges. */
  public val isEmpty: Boolean get() = width <= 0 || height <= 0

  /** Returns this region's dimensions as an [ImageSize]. */
  public val size: ImageSize get() = ImageSize(width = width, height = height)

  /**
   * Returns the overlap between this region and [bounds], or null when there is no overlap.
   */
  public fun intersect(bounds: ImageRegion): ImageRegion? {
    // Taking the larger near edges and the smaller far edges gives the shared rectangle, e.g.
    // 0..10 with 5..20 yields 5..10 horizontally.
    val intersection = ImageRegion(
      left = max(left, bounds.left),
      top = max(top, bounds.top),
      right = min(right, bounds.right),
      bottom = min(bottom, bounds.bottom),
    )
    // Regions that only touch or miss each other produce zero or negative width or height, so they
    // become null instead of an empty region.
    return intersection.takeUnless(ImageRegion::isEmpty)
  }

  public companion object {
    /** Returns a region containing every pixel for [size]. */
    public fun of(size: ImageSize): ImageRegion {
      // Right and bottom equal the dimensions because those edges are exclusive, so a 4x3 size
      // covers pixels 0..3 by 0..2.
      return ImageRegion(left = 0, top = 0, right = size.width, bottom = size.height)
    }
  }
}

package com.github.skydoves.crayfish.exif

import com.github.skydoves.crayfish.decode.ImageSize

/**
 * The eight EXIF orientations, in tag order 1 to 8: turning the stored pixels clockwise by
 * [rotationDegrees], then mirroring left/right when [isMirrored], shows the image upright.
 */
public enum class ImageOrientation(
  public val rotationDegrees: Int,
  public val isMirrored: Boolean,
) {
  /**
   * Keep this order: the entries follow tag values 1 to 8.
   */
  NORMAL(0, false),
  FLIP_HORIZONTAL(0, true),
  ROTATE_180(180, false),
  FLIP_VERTICAL(180, true),
  /**
   * TRANSPOSE and TRANSVERSE pair a quarter turn with a mirror, so they also swap width and
   * height.
   */
  TRANSPOSE(90, true),
  ROTATE_90(90, false),
  TRANSVERSE(270, true),
  ROTATE_270(270, false),
  ;

  /** The upright size of a stored image of [size]: quarter turns swap width and height. */
  public fun transformSize(size: ImageSize): ImageSize =
    if (rotationDegrees % 180 == 0) size else ImageSize(width = size.height, height = size.width)
}

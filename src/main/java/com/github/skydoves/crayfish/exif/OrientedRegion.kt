package com.github.skydoves.crayfish.exif

import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.ImageSize

/**
 * Converts a region in the oriented displayed frame back into subsampled-decoder coordinates.
 *
 * @param region Oriented pixel region using half-open right and bottom bounds.
 * @param rawSize Subsampled raw decoder bitmap dimensions.
 * @return The corresponding region in raw decoder coordinates.
 */
internal fun ImageOrientation.toRawRegion(
  region: ImageRegion,
  rawSize: ImageSize,
): ImageRegion = mapRegion(
  orientation = inverse,
  region = region,
  sourceSize = transformSize(rawSize),
)

/**
 * Converts a region from subsampled decoder coordinates into the oriented displayed frame.
 *
 * @param region Raw decoder pixel region using half-open right and bottom bounds.
 * @param rawSize Subsampled raw decoder bitmap dimensions.
 * @return The corresponding region in oriented display coordinates.
 */
internal fun ImageOrientation.toOrientedRegion(
  region: ImageRegion,
  rawSize: ImageSize,
): ImageRegion = mapRegion(
  orientation = this,
  region = region,
  sourceSize = rawSize,
)

/**
 * Only the rotation is inverted: 90 and 270 swap, while 180 and any mirrored variant stay as they
 * are, since mapRegion undoes a mirror by mirroring again.
 */
internal val ImageOrientation.inverse: ImageOrientation
  get() = when (this) {
    ImageOrientation.ROTATE_90 -> ImageOrientation.ROTATE_270
    ImageOrientation.ROTATE_270 -> ImageOrientation.ROTATE_90
    else -> this
  }

/**
 * Maps a region from [sourceSize] through [orientation] without relying on bitmap rendering.
 */
private fun mapRegion(
  orientation: ImageOrientation,
  region: ImageRegion,
  sourceSize: ImageSize,
): ImageRegion {
  // For a quarter turn the output width is the source height, which is why the 90 branch subtracts
  // from the height.
  val sourceWidth = sourceSize.width
  val sourceHeight = sourceSize.height
  val rotated = when (orientation.rotationDegrees) {
    // Clockwise quarter turn of a half-open box: with source height 10, rows 2 until 5 land on
    // columns 5 until 8.
    90 -> ImageRegion(
      left = sourceHeight - region.bottom,
      top = region.left,
      right = sourceHeight - region.top,
      bottom = region.right,
    )

    180 -> ImageRegion(
      left = sourceWidth - region.right,
      top = sourceHeight - region.bottom,
      right = sourceWidth - region.left,
      bottom = sourceHeight - region.top,
    )

    // Counter-clockwise quarter turn; the source width supplies the flipped axis, so box [1,2,4,6)
    // in width 10 becomes [2,6,8,9).
    270 -> ImageRegion(
      left = region.top,
      top = sourceWidth - region.right,
      right = region.bottom,
      bottom = sourceWidth - region.left,
    )

    else -> region
  }
  // Mirroring runs after rotation, so it must reflect across the rotated frame's width, not the
  // source width.
  if (!orientation.isMirrored) return rotated

  val targetWidth = orientation.transformSize(sourceSize).width
  return ImageRegion(
    left = targetWidth - rotated.right,
    top = rotated.top,
    right = targetWidth - rotated.left,
    bottom = rotated.bottom,
  )
}

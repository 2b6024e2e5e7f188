package com.github.skydoves.crayfish.geometry

/**
 * Both the image rectangle and the cover region expressed in their own unrotated local frame —
 * where the image's corners are axis-aligned — together with the cosine and sine of the rotation
 * that was undone.
 */
internal class UnrotatedFrame(
  val image: FloatRect,
  val cover: FloatRect,
  val cos: Float,
  val sin: Float,
)

/**
 * Builds the unrotated frame for [transform].
 *
 * The image's transformed corners and the corners of [coverRegion] are both rotated back about
 * the center of [contentBounds] and bounded, so the two share one frame.
 */
internal fun unrotatedFrame(
  transform: CropTransform,
  contentBounds: FloatRect,
  coverRegion: FloatRect,
): UnrotatedFrame {
  // Both image and cover must be unrotated about this same pivot, otherwise their bounds would sit
  // in different frames.
  val pivot = contentBounds.center
  val cos = cosDegrees(transform.rotationDegrees)
  val sin = sinDegrees(transform.rotationDegrees)

  // Bounding the unrotated corners gives an axis-aligned rectangle; at a snapped angle the image
  // corners align exactly, so no area is added.
  val image = transform.mapCorners(contentBounds, pivot)
    .map { corner -> unrotateAbout(corner, pivot, cos, sin) }
    .let(FloatRect.Companion::bounding)

  // The cover is bounded after unrotation, so at non-quarter angles its rectangle grows to enclose
  // the rotated corners.
  val cover = coverRegion.corners()
    .map { corner -> unrotateAbout(corner, pivot, cos, sin) }
    .let(FloatRect.Companion::bounding)

  return UnrotatedFrame(image, cover, cos, sin)
}

/**
 * The composed-graphics screen-space offset obtained by rotating [unrotatedTranslation] from the
 * unrotated frame back into viewport space and adding it to [currentOffset].
 *
 * A translation is a vector, so it is rotated about the origin.
 */
internal fun UnrotatedFrame.toViewportOffset(
  currentOffset: FloatPoint,
  unrotatedTranslation: FloatPoint,
): FloatPoint =
  currentOffset + rotateAbout(unrotatedTranslation, FloatPoint.Zero, cos, sin)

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

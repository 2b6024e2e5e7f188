package com.github.skydoves.crayfish.decode

/**
 * Immutable result of probing an image before decoding its full pixels.
 */
public data class ImageProbeResult(
  val format: ImageFormat,
  val size: ImageSize?,
)

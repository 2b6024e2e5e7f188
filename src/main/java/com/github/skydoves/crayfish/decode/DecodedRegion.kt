package com.github.skydoves.crayfish.decode

/**
 * [image] decoded from [region] (full-resolution pixels), keeping one pixel in [sampleSize] per
 * axis.
 */
public class DecodedRegion(
  public val image: PlatformImage,
  public val region: ImageRegion,
  public val sampleSize: Int,
) {
  /**
   * Flushes [image]; the region and sample size hold nothing else to release.
   */
  public fun close() {
    image.close()
  }
}

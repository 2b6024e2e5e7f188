package com.github.skydoves.crayfish.decode

/**
 * Immutable dimensions in decoded image pixels.
 */
public data class ImageSize(
  val width: Int,
  val height: Int,
) {
  /**
   * Number of pixels, derived by multiplying [width] by [height].
   */
  public val pixelCount: Long get() = width.toLong() * height.toLong()

  /**
   * Approximate decoded ARGB_8888 bitmap byte count.
   *
   * Android allocation details and hardware bitmap behavior can vary by platform version.
   */
  public val argb8888ByteCount: Long get() = pixelCount * BYTES_PER_ARGB_8888_PIXEL

  /**
   * Widening to Long before multiplying keeps large dimensions from overflowing Int in pixel and
   * byte counts.
   */
  public companion object {
    /** Size with zero width and zero height. */
    public val Zero: ImageSize = ImageSize(width = 0, height = 0)

    /**
     * Four bytes per pixel, so a 100x50 size estimates 20000 bytes.
     */
    private const val BYTES_PER_ARGB_8888_PIXEL = 4L
  }
}

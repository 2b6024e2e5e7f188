package com.github.skydoves.crayfish.decode

/** The container format of a source, as ImageIO names it; [UNKNOWN] for any other. */
public enum class ImageFormat {
  JPEG,
  PNG,
  GIF,
  BMP,
  /**
   * Also what a reader maps to when its format name matches no other entry.
   */
  UNKNOWN,
}

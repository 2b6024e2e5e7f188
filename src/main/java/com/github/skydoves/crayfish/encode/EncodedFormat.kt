package com.github.skydoves.crayfish.encode

/** The formats a crop encodes to, by their ImageIO [formatName]. */
public enum class EncodedFormat(public val formatName: String) {
  /**
   * formatName is the lowercase name passed to ImageIO.write.
   */
  JPEG("jpeg"),
  PNG("png"),
}

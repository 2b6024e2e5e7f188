package com.github.skydoves.crayfish.decode

import java.awt.image.BufferedImage

/** A decoded image of the platform: a [BufferedImage] on the JVM. */
public class PlatformImage(public val bufferedImage: BufferedImage) {
  /**
   * Read from the image on each access, not stored.
   */
  public val width: Int get() = bufferedImage.width
  public val height: Int get() = bufferedImage.height

  /** Releases the image's cached resources. */
  public fun close() {
    bufferedImage.flush()
  }
}

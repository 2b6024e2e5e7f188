/*
 * Encodes a decoded platform image to bytes through ImageIO. The EncodedFormat's format name picks
 * the writer, and for JPEG the pixels are first redrawn onto an opaque RGB image.
 */
package com.github.skydoves.crayfish.encode

import com.github.skydoves.crayfish.decode.PlatformImage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.imageio.ImageIO

/** How a crop is encoded. */
public data class EncodeOptions(val format: EncodedFormat)

/** Encodes this image as [options] say; JPEG gets RGB pixels. */
internal fun PlatformImage.encode(options: EncodeOptions): ByteArray {
  /**
   * Drawing onto a TYPE_INT_RGB canvas drops any alpha channel. An image that already has that
   * type is written unchanged.
   */
  val pixels = if (options.format == EncodedFormat.JPEG && bufferedImage.type != BufferedImage.TYPE_INT_RGB) {
    BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also {
      it.createGraphics().apply {
        drawImage(bufferedImage, 0, 0, null)
        dispose()
      }
    }
  } else {
    bufferedImage
  }
  val out = ByteArrayOutputStream()
  /**
   * ImageIO.write returns false when no writer matches the format name. That case throws instead
   * of returning empty bytes.
   */
  if (!ImageIO.write(pixels, options.format.formatName, out)) {
    throw IOException("No writer for ${options.format}")
  }
  return out.toByteArray()
}

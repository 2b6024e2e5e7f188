package com.github.skydoves.crayfish

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs

/** Images made for the tests: four quadrants of distinct colours. */
object TestImages {
  /** Top left, top right, bottom left, bottom right. */
  val quadrantColors: List<Color> = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)

  fun quadrants(width: Int, height: Int): BufferedImage =
    BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
      createGraphics().apply {
        quadrantColors.forEachIndexed { i, color ->
          this.color = color
          // Column i % 2 and row i / 2, e.g. i = 3 in 200x100 fills (100, 50, 100, 50). With odd
          // sizes the last column or row stays unfilled.
          fillRect(i % 2 * width / 2, i / 2 * height / 2, width / 2, height / 2)
        }
        dispose()
      }
    }

  /** [image] written as [format] to a temporary file, with [app1] put right after a JPEG's SOI. */
  fun file(image: BufferedImage, format: String = "png", app1: ByteArray? = null): File {
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    // The first two bytes are a JPEG's SOI marker, so [app1] is spliced in straight after them.
    val content = if (app1 == null) bytes else bytes.copyOfRange(0, 2) + app1 + bytes.copyOfRange(2, bytes.size)
    return File.createTempFile("crop", ".$format").apply {
      // Each call makes a new file, removed when the JVM exits.
      deleteOnExit()
      writeBytes(content)
    }
  }

  /** An APP1 Exif block, Motorola order, whose IFD0 holds orientation [value]. */
  fun exifOrientation(value: Int): ByteArray = listOf(
    0xFF, 0xE1, 0, 34, 'E'.code, 'x'.code, 'i'.code, 'f'.code, 0, 0,
    'M'.code, 'M'.code, 0, 42, 0, 0, 0, 8, 0, 1,
    0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, value, 0, 0, 0, 0, 0, 0,
  ).map { it.toByte() }.toByteArray()

  /** Whether [rgb] is within a JPEG's error of [color]. */
  fun isNear(rgb: Int, color: Color): Boolean {
    val c = Color(rgb)
    // Sums the channel differences, e.g. 29 off in each channel passes and 30 fails.
    return abs(c.red - color.red) + abs(c.green - color.green) + abs(c.blue - color.blue) < 90
  }

  /** The colours at the four corners (inset by [inset]) of [image]. */
  fun cornerColors(image: BufferedImage, inset: Int = 4): List<Int> = listOf(
    image.getRGB(inset, inset),
    image.getRGB(image.width - 1 - inset, inset),
    image.getRGB(inset, image.height - 1 - inset),
    image.getRGB(image.width - 1 - inset, image.height - 1 - inset),
  )

  /** Asserts that [image]'s corners show [expected], in the order TL, TR, BL, BR. */
  fun assertCorners(image: BufferedImage, expected: List<Color>) {
    val actual = cornerColors(image)
    // zip stops at the shorter list, so only as many corners as [expected] holds are checked.
    // Failure throws IllegalStateException.
    check(actual.zip(expected).all { (rgb, color) -> isNear(rgb, color) }) {
      "corners ${actual.map { Integer.toHexString(it) }} are not $expected"
    }
  }
}

/*
 * Tests region decoding at a sample size, EXIF orientation, PNG encoding, failure to open a
 * non-image, and the budget's choice of sample size. All of them use the four-colour quadrant
 * images from TestImages.
 */
package com.github.skydoves.crayfish.decode

import com.github.skydoves.crayfish.TestImages
import com.github.skydoves.crayfish.encode.EncodeOptions
import com.github.skydoves.crayfish.encode.EncodedFormat
import com.github.skydoves.crayfish.encode.encode
import com.github.skydoves.crayfish.exif.ImageOrientation
import java.awt.Color
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DecodeTest {
  @Test
  fun decodesARegionOfAJpegAtASampleSize() {
    RegionDecoder.open(CropSource(TestImages.file(TestImages.quadrants(200, 100), "jpeg"))).use { decoder ->
      assertEquals(ImageFormat.JPEG, decoder.format)
      assertEquals(ImageOrientation.NORMAL, decoder.orientation)
      // The right half, every second pixel.
      val decoded = decoder.decode(ImageRegion(100, 0, 200, 100), sampleSize = 2)!!
      assertEquals(ImageRegion(100, 0, 200, 100), decoded.region)
      assertEquals(50 to 50, decoded.image.width to decoded.image.height)
      // The right half holds green over yellow.
      TestImages.assertCorners(decoded.image.bufferedImage, listOf(Color.GREEN, Color.GREEN, Color.YELLOW, Color.YELLOW))
    }
  }

  @Test
  fun exifOrientationTurnsTheDecodedPixelsUpright() {
    // Stored 200x100; orientation 6 shows it turned a quarter clockwise, 100x200.
    val file = TestImages.file(TestImages.quadrants(200, 100), "jpeg", TestImages.exifOrientation(6))
    RegionDecoder.open(CropSource(file)).use { decoder ->
      assertEquals(ImageOrientation.ROTATE_90, decoder.orientation)
      assertEquals(ImageSize(100, 200), decoder.orientation.transformSize(decoder.size))
      val topLeft = runBlocking {
        // The region is given in upright pixels: the left half of the 100x200 upright image.
        decodeOrientedRegion(decoder, ImageRegion(0, 0, 50, 100), 1, decoder.orientation)!!
      }
      assertEquals(50 to 100, topLeft.image.width to topLeft.image.height)
      // The stored bottom-left (blue) quadrant is at the top left once upright.
      assertTrue(TestImages.isNear(topLeft.image.bufferedImage.getRGB(25, 50), Color.BLUE))
    }
  }

  @Test
  fun encodedPngReadsBackWithTheSameSizeAndColours() {
    val bytes = PlatformImage(TestImages.quadrants(40, 20)).encode(EncodeOptions(EncodedFormat.PNG))
    val image = ImageIO.read(bytes.inputStream())
    assertEquals(40 to 20, image.width to image.height)
    TestImages.assertCorners(image, TestImages.quadrantColors)
  }

  /**
   * A text file makes open throw an IOException.
   */
  @Test(expected = IOException::class)
  fun aFileThatIsNotAnImageFailsToOpen() {
    val file = File.createTempFile("crop", ".txt").apply { writeText("not an image") }
    RegionDecoder.open(CropSource(file))
  }

  @Test
  fun budgetPicksTheSmallestSampleSizeThatFits() {
    val size = ImageSize(200, 100)
    // 200x100 ARGB needs 80000 bytes, so an exact budget decodes at full size.
    assertEquals(1, DecodeBudget(size.argb8888ByteCount).sampleSizeFor(size))
    assertEquals(2, DecodeBudget(size.argb8888ByteCount / 4).sampleSizeFor(size))
    // One byte short of the sample-2 size gives 3, so sample sizes are not limited to powers of
    // two.
    assertEquals(3, DecodeBudget(size.argb8888ByteCount / 4 - 1).sampleSizeFor(size))
  }
}

package com.github.skydoves.crayfish.decode

import com.github.skydoves.crayfish.exif.ImageOrientation
import com.github.skydoves.crayfish.exif.readExifOrientation
import com.github.skydoves.crayfish.exif.toRawRegion
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.IOException
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.stream.ImageInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes regions of one [CropSource] through an ImageIO reader, one decode at a time.
 *
 * @property size The stored (raw) size, before [orientation].
 */
public class RegionDecoder private constructor(
  private val input: ImageInputStream,
  private val reader: ImageReader,
  public val size: ImageSize,
  public val format: ImageFormat,
  public val orientation: ImageOrientation,
) : Closeable {
  /**
   * Set once by close and checked by decode under the same lock, so no read runs on a disposed
   * reader.
   */
  private var closed = false

  /** Decodes raw [region], clipped to the image; null when it misses it or the decoder is closed. */
  @Synchronized
  public fun decode(region: ImageRegion, sampleSize: Int): DecodedRegion? {
    // Clipping to the stored size keeps the source rectangle inside the image.
    val clipped = region.intersect(ImageRegion.of(size))
    if (closed || clipped == null) return null
    val param = reader.defaultReadParam.apply {
      sourceRegion = Rectangle(clipped.left, clipped.top, clipped.width, clipped.height)
      // Offsets 0, 0 keep the region's first row and column; a sample of 2 keeps every other pixel
      // on each axis.
      setSourceSubsampling(sampleSize, sampleSize, 0, 0)
    }
    // Image index 0: only the first frame is read, for example of an animated GIF.
    return DecodedRegion(PlatformImage(reader.read(0, param)), clipped, sampleSize)
  }

  @Synchronized
  override fun close() {
    // A second close does nothing.
    if (closed) return
    closed = true
    reader.dispose()
    input.close()
  }

  public companion object {
    /** Opens [source]; throws [IOException] when it cannot be read as an image. */
    public fun open(source: CropSource): RegionDecoder {
      val input = ImageIO.createImageInputStream(source.file)
        ?: throw IOException("Cannot read ${source.file}")
      try {
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
          ?: throw IOException("Not an image: ${source.file}")
        // The reader must be bound to the stream before getWidth and getHeight below.
        reader.input = input
        val format = ImageFormat.entries
          .firstOrNull { it.name.equals(reader.formatName, ignoreCase = true) } ?: ImageFormat.UNKNOWN
        // Only JPEG sources are searched for an Exif orientation.
        val orientation =
          if (format == ImageFormat.JPEG) readExifOrientation(source.file) else ImageOrientation.NORMAL
        return RegionDecoder(input, reader, ImageSize(reader.getWidth(0), reader.getHeight(0)), format, orientation)
      } catch (e: IOException) {
        // No decoder owns the stream yet on this path, so it is closed here before rethrowing.
        input.close()
        throw e
      }
    }
  }
}

/**
 * Decodes [region] of the upright image, seen through [orientation], and turns its pixels upright;
 * null when the region misses the image.
 */
internal suspend fun decodeOrientedRegion(
  open: RegionDecoder,
  region: ImageRegion,
  sampleSize: Int,
  orientation: ImageOrientation,
): DecodedRegion? = withContext(Dispatchers.IO) {
  // The region is clipped in upright coordinates first, then mapped back to stored pixels.
  val clipped = region.intersect(ImageRegion.of(orientation.transformSize(open.size)))
    ?: return@withContext null
  val raw = open.decode(orientation.toRawRegion(clipped, open.size), sampleSize)
  // An upright source is returned as decoded, with no copy.
  if (raw == null || orientation == ImageOrientation.NORMAL) return@withContext raw
  // The stored-pixel image is closed once its upright copy exists; the result carries the upright
  // region.
  DecodedRegion(raw.image.reoriented(orientation), clipped, sampleSize).also { raw.close() }
}

/** A copy of this stored image turned upright for [orientation]. */
internal fun PlatformImage.reoriented(orientation: ImageOrientation): PlatformImage {
  val size = orientation.transformSize(ImageSize(width, height))
  // Applied to each pixel in reverse order: move the stored centre to the origin, quarter-turn,
  // mirror, then move to the upright centre.
  val turn = AffineTransform().apply {
    translate(size.width / 2.0, size.height / 2.0)
    if (orientation.isMirrored) scale(-1.0, 1.0)
    quadrantRotate(orientation.rotationDegrees / 90)
    translate(-width / 2.0, -height / 2.0)
  }
  // An ARGB target keeps any alpha in the decoded pixels.
  val target = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB)
  target.createGraphics().apply {
    drawImage(bufferedImage, turn, null)
    dispose()
  }
  return PlatformImage(target)
}

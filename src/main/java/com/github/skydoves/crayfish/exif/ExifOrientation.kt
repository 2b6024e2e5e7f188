package com.github.skydoves.crayfish.exif

import java.io.DataInputStream
import java.io.File
import java.io.IOException

private const val ORIENTATION_TAG = 0x0112

/**
 * Reads the orientation tag from the APP1 Exif block of JPEG [file]; NORMAL when the file is no
 * JPEG or has no such tag.
 */
internal fun readExifOrientation(file: File): ImageOrientation {
  try {
    // 0xFFD8 is the JPEG start-of-image marker; any other start means the file is no JPEG.
    DataInputStream(file.inputStream().buffered()).use { input ->
      if (input.readUnsignedShort() != 0xFFD8) return ImageOrientation.NORMAL
      while (true) {
        val marker = input.readUnsignedShort()
        // Start of scan or end of image: the metadata segments are over.
        if (marker == 0xFFDA || marker == 0xFFD9) return ImageOrientation.NORMAL
        // The segment length counts its own two length bytes, so 2 is subtracted.
        val length = input.readUnsignedShort() - 2
        if (marker != 0xFFE1) {
          // Segments other than APP1 are skipped whole.
          input.skipNBytes(length.toLong())
          continue
        }
        val segment = ByteArray(length).also(input::readFully)
        // An APP1 segment without the tag is passed over, and the scan goes on.
        orientationTag(segment)?.let { return orientationOf(it) }
      }
    }
  } catch (e: IOException) {
    // A truncated or unreadable file, including end of file before any tag, gives NORMAL.
    return ImageOrientation.NORMAL
  }
}

/** The orientation value in IFD0 of an APP1 [segment], or null. */
private fun orientationTag(segment: ByteArray): Int? {
  // Six bytes of Exif header precede the TIFF header; 14 bytes cover that header plus the IFD0
  // offset.
  if (segment.size < 14 || String(segment, 0, 4, Charsets.US_ASCII) != "Exif") return null
  val tiff = 6
  // 'I' marks little-endian byte order; anything else is read big-endian.
  val intel = segment[tiff] == 'I'.code.toByte()
  fun byteAt(at: Int) = segment[at].toInt() and 0xFF
  fun u16(at: Int) = if (intel) byteAt(at) or (byteAt(at + 1) shl 8) else (byteAt(at) shl 8) or byteAt(at + 1)
  fun u32(at: Int) = if (intel) u16(at) or (u16(at + 2) shl 16) else (u16(at) shl 16) or u16(at + 2)
  return try {
    // The IFD0 offset counts from the TIFF header's start. Each entry is 12 bytes, and its value
    // sits 8 bytes in.
    val ifd = tiff + u32(tiff + 4)
    (0 until u16(ifd)).map { ifd + 2 + 12 * it }
      .firstOrNull { u16(it) == ORIENTATION_TAG }
      ?.let { u16(it + 8) }
  } catch (e: IndexOutOfBoundsException) {
    // A count or offset past the segment's end gives no tag instead of failing.
    null
  }
}

package com.github.skydoves.crayfish.decode

import java.io.File

/** An image file to crop. */
public class CropSource(public val file: File) {
  /** Identifies the file, for keying remembered state. */
  public val cacheKey: String = file.absolutePath
}

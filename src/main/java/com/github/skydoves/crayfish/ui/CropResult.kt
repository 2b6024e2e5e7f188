package com.github.skydoves.crayfish.ui

import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.decode.PlatformImage
import com.github.skydoves.crayfish.encode.EncodedFormat

/** The outcome of [CropState.crop]. */
public sealed interface CropResult {
  /** The crop, [size] pixels encoded in [format]. */
  public class Success(
    public val bytes: ByteArray,
    public val size: ImageSize,
    public val format: EncodedFormat,
  ) : CropResult

  /** No crop: why, and the error behind it if any. */
  public data class Failure(val reason: Reason, val cause: Throwable? = null) : CropResult, CropImage {
    /**
     * Failure is both a CropResult and a CropImage, so both crop calls share one failure type and
     * its reasons.
     */
    public enum class Reason { NOT_READY, DECODE_FAILED, ENCODE_FAILED }
  }
}

/** The outcome of [CropState.cropToImage]: the image, or a [CropResult.Failure]. */
public sealed interface CropImage {
  /**
   * Unlike CropResult.Success, this carries no size or format; read them from the image.
   */
  public class Success(public val image: PlatformImage) : CropImage
}

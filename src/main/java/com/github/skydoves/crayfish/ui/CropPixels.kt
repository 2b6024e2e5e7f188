package com.github.skydoves.crayfish.ui

import com.github.skydoves.crayfish.decode.DecodedRegion
import com.github.skydoves.crayfish.decode.ImageFormat
import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.decode.PlatformImage

/**
 * The decoded source pixels for a crop ([Ready]), or the refusal to publish instead ([Refused]).
 * A [Ready] owns its decoded stages and releases them in [Ready.close]; a [Refused] owns nothing.
 */
internal sealed interface CropPixels {

  /**
   * A successfully-decoded source.
   *
   * @property image The decoded image.
   * @property size The size of the decoded source.
   * @property region The region of the source that was decoded.
   * @property sourceFormat The format of the source.
   * @property decoded The owning [DecodedRegion].
   * @property reoriented An optional reoriented stage, else null.
   * @property framed An optional framed stage, else null.
   */
  public class Ready(
    public val image: PlatformImage,
    public val size: ImageSize,
    public val region: ImageRegion,
    public val sourceFormat: ImageFormat,
    private val decoded: DecodedRegion,
    private val reoriented: PlatformImage?,
    private val framed: PlatformImage?,
  ) : CropPixels {
    /** Closes every owned stage. */
    public fun close() {
      // Passing null matches no stage, so every non-null stage is closed.
      closeAllExcept(kept = null)
    }

    /** Closes every owned stage except [kept]. */
    public fun closeAllExcept(kept: PlatformImage?) {
      // Stages are closed newest first: framed, then reoriented, then the decoded region. Identity
      // comparison skips only the one image the caller keeps, so a stage equal by value but
      // distinct is still closed.
      if (framed !== kept) framed?.close()
      if (reoriented !== kept) reoriented?.close()
      // The decoded region is closed through its owner, not its image, so the owner's own release
      // runs; when its image is the kept one, the whole region stays open.
      if (decoded.image !== kept) decoded.close()
    }
  }

  /** Decode refused — carries the [CropResult] to publish. */
  public class Refused(public val result: CropResult) : CropPixels
}

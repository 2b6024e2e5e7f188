package com.github.skydoves.crayfish.ui

import com.github.skydoves.crayfish.encode.EncodeOptions

/** What a [CropRequest] asks for. */
public sealed interface CropOutput {
  /** Encoded bytes. */
  public data class Bytes(val options: EncodeOptions) : CropOutput

  /** A decoded image. */
  public data object Image : CropOutput

  /** The outcome of this output when the crop is cancelled. */
  public fun cancelled(): CropOutcome = when (this) {
    is Bytes -> CropOutcome.OfBytes(null)
    // Each output cancels to its own outcome kind with a null payload, so the outcome matches the
    // request's kind.
    Image -> CropOutcome.OfImage(null)
  }
}

/** How a [CropRequest] ended; `null` inside means cancelled. */
public sealed interface CropOutcome {
  public data class OfBytes(val result: CropResult?) : CropOutcome

  public data class OfImage(val image: CropImage?) : CropOutcome
}

package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.exif.ImageOrientation

/**
 * The decode lifecycle of a [CropState]. [CropState.status] tells callers whether
 * the source is still loading, ready to crop, or failed to decode.
 *
 * Sealed so `when` is exhaustive.
 */
@Immutable
sealed interface CropStatus {

  /** The source is still being decoded. */
  data object Loading : CropStatus

  /** The source decoded successfully and the crop UI can render. */
  @Immutable
  data class Ready(val imageSize: ImageSize, val orientation: ImageOrientation) : CropStatus

  /** Decoding failed; [reason] explains why and [cause] is the original throwable, if any. */
  @Immutable
  data class Failed(val reason: CropResult.Failure.Reason, val cause: Throwable? = null) : CropStatus
}

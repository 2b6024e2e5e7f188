package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.encode.EncodeOptions

/** The [ImageCropper]: one pending [CropRequest] at a time, held as Compose state for the dialog. */
internal class RealImageCropper : ImageCropper {
  var request: CropRequest? by mutableStateOf(null)
    private set
  private var attached: CropState? by mutableStateOf(null)

  /**
   * The attached state is visible only while a request is pending.
   */
  override val pending: CropState? get() = attached.takeIf { request != null }

  override suspend fun crop(source: CropSource, options: EncodeOptions, aspectRatio: AspectRatio): CropResult? =
    (await(CropRequest(source, CropOutput.Bytes(options), aspectRatio)) as CropOutcome.OfBytes).result

  override suspend fun cropToImage(source: CropSource, aspectRatio: AspectRatio): CropImage? =
    (await(CropRequest(source, CropOutput.Image, aspectRatio)) as CropOutcome.OfImage).image

  override fun cancel() {
    reset()
  }

  /** Ends a pending request as cancelled, then publishes [next] and awaits it; withdraws it on cancellation. */
  private suspend fun await(next: CropRequest): CropOutcome {
    // A new request first ends any earlier one as cancelled.
    reset()
    request = next
    try {
      return next.result.await()
    } finally {
      // The identity check means a newer request published meanwhile is left alone.
      if (request === next) reset()
    }
  }

  /** Completes the pending request with [outcome] and clears it. */
  fun finish(outcome: CropOutcome) {
    val finished = request ?: return
    // Cleared before completing, so code resumed by the result sees nothing pending.
    request = null
    attached = null
    finished.result.complete(outcome)
  }

  /** Completes whatever is pending as cancelled and clears the request and attached state. */
  fun reset() {
    request?.let { finish(it.output.cancelled()) }
    // Also clears the state when no request is pending, where finish isn't called.
    attached = null
  }

  fun setAttachedState(state: CropState) {
    attached = state
  }
}

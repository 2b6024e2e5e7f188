package com.github.skydoves.crayfish.ui

/**
 * Runs the user's settled crop on the dialog's state and hands the outcome back to
 * the suspended caller.
 */
internal suspend fun RealImageCropper.cropAndFinish(request: CropRequest, state: CropState) {
  // The request's output kind picks the outcome type: encoded bytes use its options, an image
  // skips encoding.
  when (val output = request.output) {
    is CropOutput.Bytes -> finish(CropOutcome.OfBytes(state.crop(output.options)))
    CropOutput.Image -> finish(CropOutcome.OfImage(state.cropToImage()))
  }
}

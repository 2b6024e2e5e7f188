package com.github.skydoves.crayfish.ui

/**
 * Binds the pending cropper to the dialog's state once the dialog creates it.
 */
internal fun RealImageCropper.attachState(state: CropState) {
  // Stores the dialog-created state so the pending crop runs against the same state.
  setAttachedState(state)
}

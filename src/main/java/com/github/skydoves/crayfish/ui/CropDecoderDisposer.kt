package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the decoder of [state] when the host
 * [androidx.compose.runtime.DisposableEffect] leaves composition.
 */
internal class CropDecoderDisposer(private val state: RealCropState) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition, so the decoder's lifetime follows the hosting
   * composable.
   */
  override fun dispose() {
    state.closeDecoder()
  }
}

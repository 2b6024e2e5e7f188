package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import com.github.skydoves.crayfish.decode.CropSource

/**
 * Creates and remembers a [CropState] for [source], surviving recomposition and
 * configuration changes.
 *
 * The returned state is keyed by [CropSource.cacheKey] and saved via
 * `rememberSaveable` with [RealCropState.Saver].
 *
 * - [initialAspectRatio] selects the aspect-ratio mode; it is ignored when
 *   [initialRecipe] carries its own ratio.
 * - [initialRecipe] re-applies a previously saved transform and crop frame.
 */
@Composable
fun rememberCropState(
  source: CropSource,
  initialAspectRatio: AspectRatio? = AspectRatio.Free,
  initialRecipe: CropRecipe? = null,
): CropState {
  // Keying on the cache key discards saved state when the source changes, so a new image never
  // inherits the old transform. The lambda runs only when nothing was restored, so the initial
  // ratio and recipe apply to a fresh state alone.
  return rememberSaveable(source.cacheKey, saver = RealCropState.Saver(source)) {
    // A recipe's ratio overrides the requested one, even when the requested ratio is null.
    RealCropState(
      source = source,
      initialAspectRatio = initialRecipe?.aspectRatio ?: initialAspectRatio,
      initialRestore = initialRecipe?.let { RestoredCropState(it.transform, it.normalizedCropRect) },
    )
  }
}

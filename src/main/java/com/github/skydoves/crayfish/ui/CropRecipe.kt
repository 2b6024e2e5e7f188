package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable
import com.github.skydoves.crayfish.geometry.CropTransform
import com.github.skydoves.crayfish.geometry.FloatRect

/**
 * What a crop was: its ratio, transform, and crop rect as fractions of the viewport.
 */
@Immutable
public data class CropRecipe(
  val aspectRatio: AspectRatio,
  val transform: CropTransform,
  val normalizedCropRect: FloatRect,
)

/** The transform and normalized crop rect a new state starts from. */
internal data class RestoredCropState(
  val transform: CropTransform,
  val normalizedCropRect: FloatRect,
)

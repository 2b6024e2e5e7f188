package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Visual configuration for every paint the crop composables draw.
 *
 * Override any sub-field via [copy] or pass an entirely custom [CropStyle]
 * to the crop composables.
 *
 * Sizes are density-independent.
 */
@Immutable
data class CropStyle(
  /** Color of the scrim drawn outside the crop rectangle. */
  val scrimColor: Color = Color.Black.copy(alpha = 0.6f),
  /** Stroke color of the crop-rectangle frame outline. */
  val frameColor: Color = Color.White,
  /** Stroke width of the crop-rectangle frame. */
  val frameWidth: Dp = 1.dp,
  /** Color of the grid lines. */
  val gridColor: Color = Color.White.copy(alpha = 0.5f),
  /** Stroke width of the grid lines. */
  val gridWidth: Dp = 1.dp,
  /** When the grid is visible. */
  val gridMode: CropGridMode = CropGridMode.OnTouch,
  /** Color of the corner handles. */
  val handleColor: Color = Color.White,
  /** Length of each corner handle. */
  val handleLength: Dp = 20.dp,
  /** Thickness (stroke width) of each corner handle. */
  val handleThickness: Dp = 3.dp,
  /** Touch radius around each corner handle. */
  val handleTouchRadius: Dp = 24.dp,
  /** Smallest crop dimension in density-independent pixels. */
  val minimumCropSize: Dp = 56.dp,
) {

  /**
   * Default is built once from the parameter defaults, so it equals CropStyle(). Changing any
   * default above changes Default too. Because CropStyle is an immutable data class, sharing this
   * single instance is fine; callers derive variants with copy instead of mutating it. Comparing
   * Default against CropStyle() stays true while no field is overridden.
   */
  public companion object {

    /** The default style. */
    public val Default: CropStyle = CropStyle()
  }
}

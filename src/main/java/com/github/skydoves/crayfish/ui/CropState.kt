package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.saveable.rememberSaveable

import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.decode.DecodeBudget
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.encode.EncodeOptions
import com.github.skydoves.crayfish.encode.EncodedFormat
import com.github.skydoves.crayfish.geometry.CoordinateSpace
import com.github.skydoves.crayfish.geometry.CropTransform
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize

/**
 * Mutable handle for imperative crop work.
 */
@Stable
public sealed interface CropState {
  public val source: CropSource
  public val status: CropStatus
  public val imageSize: ImageSize
  public val transform: CropTransform
  public val cropRect: FloatRect
  public val viewportSize: FloatSize
  /**
   * Writable alongside shape, unlike the read-only geometry properties such as transform and
   * cropRect.
   */
  public var aspectRatio: AspectRatio
  public var shape: CropShape
  public val isInteracting: Boolean
  public val coordinateSpace: CoordinateSpace
  public val recipe: CropRecipe

  public fun rotateTo(degrees: Float)
  public fun rotateBy(degrees: Float)
  public fun toggleFlipHorizontal()
  public fun toggleFlipVertical()
  public fun rotateToNearestQuarterTurn()
  public fun reset()

  /**
   * Defaults encode as JPEG and decode with DecodeBudget.forOutput, so a bare crop() call needs no
   * options and both can be overridden per call.
   */
  public suspend fun crop(
    options: EncodeOptions = EncodeOptions(EncodedFormat.JPEG),
    budget: DecodeBudget = DecodeBudget.forOutput,
  ): CropResult

  /**
   * Shares the decode budget default with crop but takes no EncodeOptions and returns a CropImage
   * instead of a CropResult.
   */
  public suspend fun cropToImage(budget: DecodeBudget = DecodeBudget.forOutput): CropImage
}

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

/** Sets the crop rect of a [RealCropState]. */
internal fun CropState.updateCropRect(rect: FloatRect) {
  (this as RealCropState).cropRect = rect
}

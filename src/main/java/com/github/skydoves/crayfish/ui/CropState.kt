package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Stable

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

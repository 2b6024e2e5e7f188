package com.github.skydoves.crayfish.ui

import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize
import kotlin.math.roundToInt

/** The custom accessibility actions of the crop area. */
public enum class CropAccessibilityAction { MoveLeft, MoveUp, MoveRight, MoveDown, Enlarge, Shrink }

/** English label of [action]. */
public fun defaultCropActionLabel(action: CropAccessibilityAction): String = when (action) {
  CropAccessibilityAction.MoveLeft -> "Move crop left"
  CropAccessibilityAction.MoveUp -> "Move crop up"
  CropAccessibilityAction.MoveRight -> "Move crop right"
  CropAccessibilityAction.MoveDown -> "Move crop down"
  CropAccessibilityAction.Enlarge -> "Enlarge crop"
  CropAccessibilityAction.Shrink -> "Shrink crop"
}

/** English description of [coverRegion] as a share of [bounds]. */
public fun defaultCropDescription(coverRegion: FloatRect, bounds: FloatSize): String {
  // Rounded percentages: a 150 by 100 crop of 600 by 400 reads "Crop 25% wide and 25% high".
  // Bounds need area, because a NaN share makes roundToInt throw.
  val width = (coverRegion.width / bounds.width * 100).roundToInt()
  val height = (coverRegion.height / bounds.height * 100).roundToInt()
  return "Crop $width% wide and $height% high"
}

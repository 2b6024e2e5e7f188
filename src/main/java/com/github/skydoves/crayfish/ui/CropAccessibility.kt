package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize

/**
 * Configures how crayfish announces the crop interaction to accessibility services such as
 * TalkBack.
 *
 * @property step How far a single keyboard-style move moves the crop.
 * @property contentDescription Spoken when the crop area receives accessibility focus.
 * @property label Spoken for each interactive action.
 * @property describe Builds the content description of the current crop from its cover region
 * and content bounds. Provide a localized implementation for anything beyond English.
 */
@Immutable
public data class CropAccessibility(
  val step: Dp = 16.dp,
  val contentDescription: String = "Crop area",
  val label: (CropAccessibilityAction) -> String = ::defaultCropActionLabel,
  val describe: (coverRegion: FloatRect, bounds: FloatSize) -> String = ::defaultCropDescription,
) {

  /**
   * A single shared instance; because the data class is immutable, callers can tweak it through
   * copy without affecting other users of the defaults.
   */
  public companion object {

    /** The defaults, with English descriptions. */
    public val Default: CropAccessibility = CropAccessibility()
  }
}

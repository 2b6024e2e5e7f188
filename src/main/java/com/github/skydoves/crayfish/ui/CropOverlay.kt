package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * A drop-in cropping [`Box`][androidx.compose.foundation.layout.Box] over [RealCropState]: it draws
 * the crop chrome and places an accessibility target of the same size on top of it.
 *
 * Place it over the image you will pass to [CropState.crop] — superimpose them in one `Box` of
 * identical size so the overlay spans the image. The overlay fills the size given by [modifier].
 *
 * The chrome carries no semantics of its own; the accessibility target supplies them, with the
 * labels taken from [accessibility].
 *
 * @param state The [CropState] this overlay reflects.
 * @param modifier `Modifier` applied to the outer box, which fills its size.
 * @param style Chrome styling; default [CropStyle.Default].
 * @param shape Window shape the chrome draws; defaults to the state's shape.
 * @param accessibility The labels a screen reader speaks for the overlay; default
 * [CropAccessibility.Default].
 */
@Composable
public fun CropOverlay(
  state: CropState,
  modifier: Modifier = Modifier,
  style: CropStyle = CropStyle.Default,
  shape: CropShape = state.shape,
  accessibility: CropAccessibility = CropAccessibility.Default,
) {
  // The cast assumes every CropState passed here is a RealCropState; any other implementation
  // throws ClassCastException before anything is drawn.
  val real = state as RealCropState
  // The chrome and the accessibility target are siblings that both match the box's size.
  Box(modifier = modifier.fillMaxSize()) {
    // `clearAndSetSemantics {}` because the chrome is purely decorative; the target owns the
    // a11y tree.
    Box(
      modifier =
        Modifier.matchParentSize().clearAndSetSemantics { }.cropOverlayChrome(
          state,
          style,
          shape,
        )
    )
    // Declared after the chrome so it sits on top in z-order and receives pointer and
    // accessibility focus; matchParentSize keeps it the same size as the chrome without changing
    // the box's measured size.
    CropAccessibilityTarget(real, style, accessibility, Modifier.matchParentSize())
  }
}

/*
 * Draws the crop overlay and exposes the crop area to accessibility services. cropOverlayChrome
 * reads the state's cropRect on each draw and paints the scrim around the window shape, then the
 * frame, the optional thirds grid and the corner handles. CropAccessibilityTarget publishes a
 * description and one custom action per CropAccessibilityAction. Each action calls nudge, which
 * writes a new cropRect only when the proposed rect stays large enough, inside the viewport and
 * covered by the image under the current transform.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.github.skydoves.crayfish.geometry.CropCoverage
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize

/** Draws the scrim outside [shape] over the crop rect, the frame, the grid and the corner handles. */
internal fun Modifier.cropOverlayChrome(state: CropState, style: CropStyle, shape: CropShape): Modifier =
  drawBehind {
    // A crop rect with no area or a NaN edge draws nothing, not even the scrim.
    val crop = state.cropRect
    if (crop.isEmpty) return@drawBehind
    val rect = Rect(crop.left, crop.top, crop.right, crop.bottom)
    // One path serves both the scrim's clip and the frame stroke, so the hole and the frame share
    // the same outline.
    val window = Path().apply {
      when (shape) {
        CropShape.Rectangle -> addRect(rect)
        is CropShape.RoundedRectangle -> addRoundRect(RoundRect(rect, CornerRadius(shape.cornerRadius.toPx())))
        // The circle's radius is half the shorter side, so on a 300×200 rect it has radius 100 and
        // touches only the top and bottom.
        CropShape.Circle -> addOval(Rect(rect.center, rect.minDimension / 2f))
        is CropShape.Custom -> addPath(shape.build(rect.width, rect.height), rect.topLeft)
      }
    }
    // ClipOp.Difference limits drawing to everything outside the window, so the scrim fills the
    // whole area except the crop.
    clipPath(window, ClipOp.Difference) { drawRect(style.scrimColor) }
    drawPath(window, style.frameColor, style = Stroke(style.frameWidth.toPx()))
    // && binds tighter than ||, so OnTouch shows the grid only while isInteracting is true, and
    // Never never shows it.
    if (style.gridMode == CropGridMode.Always || style.gridMode == CropGridMode.OnTouch && state.isInteracting) {
      for (i in 1..2) {
        // With i = 1 and 2 the lines fall at thirds; a rect with left 0 and width 300 gets
        // vertical lines at x = 100 and 200.
        val x = rect.left + rect.width * i / 3f
        val y = rect.top + rect.height * i / 3f
        drawLine(style.gridColor, Offset(x, rect.top), Offset(x, rect.bottom), style.gridWidth.toPx())
        drawLine(style.gridColor, Offset(rect.left, y), Offset(rect.right, y), style.gridWidth.toPx())
      }
    }
    val length = style.handleLength.toPx()
    val thickness = style.handleThickness.toPx()
    // Each corner is paired with signs pointing into the rect; top right gets (-1, 1), so its arms
    // run left and down.
    listOf(rect.topLeft to Offset(1f, 1f), rect.topRight to Offset(-1f, 1f), rect.bottomRight to Offset(-1f, -1f), rect.bottomLeft to Offset(1f, -1f))
      .forEach { (corner, inward) ->
        drawLine(style.handleColor, corner, corner + Offset(inward.x * length, 0f), thickness)
        drawLine(style.handleColor, corner, corner + Offset(0f, inward.y * length), thickness)
      }
  }

/**
 * The crop area's semantics: [accessibility]'s description of the crop, and one custom action per
 * [CropAccessibilityAction] that moves or resizes the crop rect by the step.
 */
@Composable
internal fun CropAccessibilityTarget(
  state: RealCropState,
  style: CropStyle,
  accessibility: CropAccessibility,
  modifier: Modifier,
) {
  val density = LocalDensity.current
  // Converting with the current density puts the step and the minimum in the same pixel units as
  // cropRect.
  val step = with(density) { accessibility.step.toPx() }
  val minimumSize = with(density) { style.minimumCropSize.toPx() }
  val crop = state.cropRect
  val bounds = state.coordinateSpace.contentBounds
  Box(
    modifier.semantics {
      contentDescription = accessibility.contentDescription
      // A state description is set only when both the crop and the content bounds have area;
      // otherwise none is set.
      if (!crop.isEmpty && !bounds.isEmpty) {
        stateDescription = accessibility.describe(crop, FloatSize(bounds.width, bounds.height))
      }
      // The action's lambda returns nudge's Boolean, which reports whether the crop rect actually
      // changed.
      customActions = CropAccessibilityAction.entries.map { action ->
        CustomAccessibilityAction(accessibility.label(action)) { state.nudge(action, step, minimumSize) }
      }
    },
  )
}

/** Moves or resizes the crop rect by [step]; false when the result would leave the image or viewport. */
private fun RealCropState.nudge(action: CropAccessibilityAction, step: Float, minimumSize: Float): Boolean {
  val r = cropRect
  // Resizing keeps the rect's ratio.
  val dy = step * r.height / r.width
  val next = when (action) {
    CropAccessibilityAction.MoveLeft -> FloatRect(r.left - step, r.top, r.right - step, r.bottom)
    CropAccessibilityAction.MoveUp -> FloatRect(r.left, r.top - step, r.right, r.bottom - step)
    CropAccessibilityAction.MoveRight -> FloatRect(r.left + step, r.top, r.right + step, r.bottom)
    CropAccessibilityAction.MoveDown -> FloatRect(r.left, r.top + step, r.right, r.bottom + step)
    CropAccessibilityAction.Enlarge -> FloatRect(r.left - step, r.top - dy, r.right + step, r.bottom + dy)
    CropAccessibilityAction.Shrink -> FloatRect(r.left + step, r.top + dy, r.right - step, r.bottom - dy)
  }
  // The proposed rect must lie inside this rect, edges included.
  val viewport = FloatRect(0f, 0f, viewportSize.width, viewportSize.height)
  // Any failed check leaves cropRect unchanged. An empty current rect is rejected here before its
  // non-finite dy can matter.
  if (r.isEmpty || next.width < minimumSize || next.height < minimumSize || next !in viewport ||
    !CropCoverage.covers(transform, coordinateSpace.contentBounds, next)
  ) {
    return false
  }
  cropRect = next
  return true
}

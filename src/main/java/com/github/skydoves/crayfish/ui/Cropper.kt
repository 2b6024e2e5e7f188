/*
 * Composes the crop surface around a RealCropState and drives it from pointer input. Effects keyed
 * on the state load it and register a disposer, and layout reports the viewport size into it. A
 * gesture that starts within touch radius of a crop corner resizes the crop rect through
 * resizeCorner, but only while the image still covers it. Other gestures pan, zoom and rotate the
 * transform about the pointer centroid. On release, rotation snaps, then either a fling animates
 * the offset before correct() runs, or correct() runs at once. isInteracting is true for the whole
 * gesture.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import com.github.skydoves.crayfish.geometry.CropCoverage
import com.github.skydoves.crayfish.geometry.FloatPoint
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize
import com.github.skydoves.crayfish.geometry.RotationSnap
import com.github.skydoves.crayfish.geometry.cosDegrees
import com.github.skydoves.crayfish.geometry.sinDegrees
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The crop surface: loads [state], shows its image with [CropPreview] and [overlay] over it, and
 * turns pointer input into the transform (pan, pinch zoom, rotation, fling) or, from a corner
 * handle, into resizing the crop rect.
 */
@Composable
public fun Cropper(
  state: CropState,
  modifier: Modifier = Modifier,
  style: CropStyle = CropStyle.Default,
  gestures: CropGestures = CropGestures.Default,
  overlay: @Composable (CropState) -> Unit = { CropOverlay(it, style = style) },
) {
  // Any CropState that is not a RealCropState throws ClassCastException here.
  val real = state as RealCropState
  // Both effects are keyed on the state, so a new state is loaded and gets its own disposer.
  LaunchedEffect(real) { real.load() }
  DisposableEffect(real) { CropDecoderDisposer(real) }
  val scope = rememberCoroutineScope()
  Box(
    modifier = modifier
      .onSizeChanged { real.viewportSize = FloatSize(it.width.toFloat(), it.height.toFloat()) }
      .pointerInput(real, style, gestures) {
        // Pixel values are computed when the pointer block restarts, which happens when real,
        // style or gestures change. The fling job outlives single gestures, so the next down can
        // cancel it.
        val touchRadius = style.handleTouchRadius.toPx()
        val minimumSize = style.minimumCropSize.toPx()
        var fling: Job? = null
        awaitEachGesture {
          val down = awaitFirstDown(requireUnconsumed = false)
          fling?.cancel()
          val corner = if (gestures.resize) {
            // Picks the nearest corner, by index clockwise from the top left, within touchRadius.
            // The result is null when none is close, the rect is empty or resizing is off.
            real.cropRect.takeUnless { it.isEmpty }?.corners()?.withIndex()
              ?.map { (index, point) -> index to hypot(point.x - down.position.x, point.y - down.position.y) }
              ?.filter { it.second <= touchRadius }?.minByOrNull { it.second }?.first
          } else {
            null
          }
          val tracker = VelocityTracker()
          var rotated = false
          real.isInteracting = true
          do {
            val event = awaitPointerEvent()
            // Only the first pointer drives resizing and velocity; multi-touch zoom and rotation
            // use the centroid.
            val pointer = event.changes.first()
            val centroid = event.calculateCentroid()
            if (corner != null) {
              val resized = resizeCorner(real.cropRect, corner, pointer.position.x, pointer.position.y, real.aspectRatio, minimumSize)
              // A resize the image cannot cover is dropped, so the rect stays at the last accepted
              // one.
              if (CropCoverage.covers(real.transform, real.coordinateSpace.contentBounds, resized)) real.cropRect = resized
            } else if (centroid.isSpecified) {
              tracker.addPosition(pointer.uptimeMillis, pointer.position)
              val pan = event.calculatePan()
              val zoom = if (gestures.zoom) event.calculateZoom() else 1f
              val rotation = if (gestures.rotate) event.calculateRotation() else 0f
              rotated = rotated || rotation != 0f
              val t = real.transform
              // Scale is capped at maximumScale but never forced down if already above it. Scale
              // 8, max 10 and zoom 1.5 give 12, capped to 10, so z = 1.25.
              val z = (t.scale * zoom).coerceAtMost(max(gestures.maximumScale, t.scale)) / t.scale
              // Zoom and rotate about the centroid: offset' = P + R z (offset + c - P) - c.
              val c = real.coordinateSpace.contentBounds.center
              // The content centre's position relative to the centroid is scaled by z, then
              // rotated and added back to the centroid, with pan added when allowed.
              val dx = (t.offset.x + c.x - centroid.x) * z
              val dy = (t.offset.y + c.y - centroid.y) * z
              val cos = cosDegrees(rotation)
              val sin = sinDegrees(rotation)
              real.transform = t.copy(
                offset = FloatPoint(
                  centroid.x + dx * cos - dy * sin - c.x + if (gestures.pan) pan.x else 0f,
                  centroid.y + dx * sin + dy * cos - c.y + if (gestures.pan) pan.y else 0f,
                ),
                scale = t.scale * z,
                rotationDegrees = t.rotationDegrees + rotation,
              )
            }
            event.changes.forEach { it.consume() }
          } while (event.changes.any { it.pressed })
          real.isInteracting = false
          // Snapping happens only if this gesture rotated.
          if (rotated) {
            real.transform = real.transform.copy(rotationDegrees = RotationSnap.snap(real.transform.rotationDegrees))
          }
          val velocity = tracker.calculateVelocity()
          // A fling needs a transform gesture with pan and fling enabled and a covered starting
          // position; otherwise correct() runs immediately.
          if (corner == null && gestures.pan && gestures.fling && CropCoverage.covers(real.transform, real.coordinateSpace.contentBounds, real.cropRect)) {
            fling = scope.launch {
              // Each fling delta is applied only if coverage still holds with 1 px tolerance, and
              // the returned Boolean reports that.
              animateCropFling(velocity) { delta ->
                val next = real.transform.copy(offset = real.transform.offset + delta)
                // A pixel of slack keeps a stray cross-axis drift from stopping the fling.
                CropCoverage.covers(next, real.coordinateSpace.contentBounds, real.cropRect, tolerance = 1f)
                  .also { if (it) real.transform = next }
              }
              real.correct()
            }
          } else {
            real.correct()
          }
        }
      },
  ) {
    // The preview is drawn first, so the overlay paints on top.
    CropPreview(real)
    overlay(real)
  }
}

/**
 * [rect] with corner [corner] (clockwise from the top left) dragged to ([x], [y]) and the opposite
 * corner kept: at least [minimumSize] a side, and of [ratio] when it is fixed.
 */
private fun resizeCorner(rect: FloatRect, corner: Int, x: Float, y: Float, ratio: AspectRatio, minimumSize: Float): FloatRect {
  val corners = rect.corners()
  // The anchor is the opposite corner, for example corner 1 (top right) anchors corner 3 (bottom
  // left).
  val anchor = corners[(corner + 2) % 4]
  // These signs give the direction from the anchor to the dragged corner; for the top right they
  // are +1 on x and -1 on y.
  val signX = sign(corners[corner].x - anchor.x)
  val signY = sign(corners[corner].y - anchor.y)
  // This is the distance past the anchor, floored at minimumSize, so dragging across the anchor
  // never flips the rect.
  var width = max((x - anchor.x) * signX, minimumSize)
  var height = max((y - anchor.y) * signY, minimumSize)
  // The side too short for the ratio is grown; at 16:9, width 320 and height 90 give 320/90 >
  // 16/9, so height becomes 180.
  if (ratio is AspectRatio.Fixed) {
    // Growing the short side keeps both sides above the minimum.
    if (width / height > ratio.width / ratio.height) height = width * ratio.height / ratio.width else width = height * ratio.width / ratio.height
  }
  val farX = anchor.x + signX * width
  val farY = anchor.y + signY * height
  // The min and max calls order the edges, so the rect's left and top are always its smaller
  // coordinates.
  return FloatRect(min(anchor.x, farX), min(anchor.y, farY), max(anchor.x, farX), max(anchor.y, farY))
}

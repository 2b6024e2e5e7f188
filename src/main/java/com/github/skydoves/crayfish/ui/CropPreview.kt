package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform

import com.github.skydoves.crayfish.geometry.CoordinateSpace

/**
 * Draws the crop image of [state] from a tile store: a downsampled base layer plus the tiles
 * requested for the current viewport, transform and crop rect.
 */
@Composable
public fun CropPreview(
  state: RealCropState,
  modifier: Modifier = Modifier,
) {
  // Uses the store injected through `LocalTileStore` if there is one, otherwise a local one.
  // It is rebuilt when the state or the source's cache key changes.
  val injected = LocalTileStore.current
  val store =
    remember(state, state.source.cacheKey, injected) { injected ?: TileStore() }
  DisposableEffect(store) {
    // A local store is closed when it is replaced or the preview leaves composition; an injected
    // store stays open for its owner.
    onDispose { if (store !== injected) store.close() }
  }

  // Open the store to the loaded source and pump tile requests as the transform moves.
  val ready = state.status as? CropStatus.Ready
  val decoder = ready?.let { state.decoder }
  // Keys include image size and orientation so a reload of the same decoder with new dimensions
  // reopens the store and restarts the request flow.
  LaunchedEffect(store, decoder, ready?.imageSize, ready?.orientation) {
    val regionDecoder = decoder ?: return@LaunchedEffect
    // decoder is null whenever ready is null, so this second guard only narrows ready for the
    // compiler; both must pass before the store is opened.
    if (ready == null) return@LaunchedEffect
    val imageSize = ready.imageSize
    store.open(regionDecoder, imageSize, ready.orientation)
    // A new request is sent whenever the viewport size, transform or crop rect changes.
    snapshotFlow { TileRequest(imageSize, state.viewportSize, state.transform, state.cropRect) }
      .collect { request -> store.request(request, this) }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .drawWithCache {
        // One reusable matrix captured across frames instead of allocating a fresh `Matrix` per frame.
        val tileMatrix = Matrix()
        onDrawBehind {
          // The frame is read inside the draw lambda so each redraw picks up the latest tiles
          // without recomposing.
          val frame = store.frame()
          // Maps the image through fitting + the live transform, clipped to the viewport.
          // An invalid space draws nothing.
          val space =
            CoordinateSpace.fitting(state.imageSize, state.viewportSize, state.transform)
          if (!space.isValid) return@onDrawBehind
          clipRect(0f, 0f, size.width, size.height) {
            // The shared matrix is overwritten each frame by writeInto, so no state carries over
            // between frames.
            withTransform({ transform(writeInto(space, tileMatrix)) }) {
              drawTileLayer(this, frame.base, frame.tiles)
            }
          }
        }
      },
  )
}

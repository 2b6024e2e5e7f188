package com.github.skydoves.crayfish.ui

import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.RegionDecoder
import com.github.skydoves.crayfish.decode.decodeOrientedRegion

/**
 * Decodes the whole image at [sampleSize] and publishes it as the pending base tile,
 * bumping [TileStore.revision]. The tile is closed right away if the store is already closed.
 */
internal suspend fun TileStore.decodeBaseLayer(
  open: RegionDecoder,
  sampleSize: Int,
) {
  val decoded = decodeOrientedRegion(
    open = open,
    region = ImageRegion.of(imageSize),
    sampleSize = sampleSize,
    orientation = orientation,
  )
  val tile = decoded?.let { PreviewTile.of(it) } ?: return
  // A store closed during decoding must not retain the tile.
  if (closed) {
    tile.close()
  } else {
    // Swapping atomically hands the old pending tile back, so closing it here prevents a leak when
    // a newer base layer replaces one that was never consumed.
    pendingBase.getAndSet(tile)?.close()
    revision.intValue++
  }
}

package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.decode.RegionDecoder
import com.github.skydoves.crayfish.decode.decodeOrientedRegion
import com.github.skydoves.crayfish.exif.ImageOrientation
import com.github.skydoves.crayfish.geometry.CoordinateSpace
import com.github.skydoves.crayfish.geometry.CropTransform
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The [TileStore] provided to the composition; `null` when none has been provided.
 */
internal val LocalTileStore: ProvidableCompositionLocal<TileStore?> = staticCompositionLocalOf<TileStore?> { null }

/**
 * The pixels [CropPreview] draws: a downsampled base layer of the whole image, plus one finer tile
 * of the visible part while the zoom asks for more pixels than the base has.
 */
internal class TileStore {
  var imageSize: ImageSize = ImageSize.Zero
    private set
  var orientation: ImageOrientation = ImageOrientation.NORMAL
    private set

  @Volatile
  var closed: Boolean = false
    private set

  /** Published layers, swapped in by [frame]; [revision] counts the publishes. */
  val pendingBase: AtomicReference<PreviewTile?> = AtomicReference(null)
  private val pendingTiles = AtomicReference<List<PreviewTile>?>(null)
  val revision: MutableIntState = mutableIntStateOf(0)

  private var decoder: RegionDecoder? = null
  private var baseSampleSize = 1
  private var base: PreviewTile? = null
  private var tiles: List<PreviewTile> = emptyList()
  private var tileJob: Job? = null
  private var tileKey: Pair<ImageRegion, Int>? = null

  /** The layers to draw now. */
  class Frame(val base: PreviewTile?, val tiles: List<PreviewTile>)

  suspend fun open(decoder: RegionDecoder, imageSize: ImageSize, orientation: ImageOrientation) {
    this.decoder = decoder
    this.imageSize = imageSize
    this.orientation = orientation
    tileKey = null
    baseSampleSize = ceil(max(imageSize.width, imageSize.height) / PREVIEW_LIMIT.toFloat()).toInt().coerceAtLeast(1)
    decodeBaseLayer(decoder, baseSampleSize)
  }

  /** Decodes the visible part at the sample size the zoom needs, or drops the tile at low zoom. */
  fun request(request: TileRequest, scope: CoroutineScope) {
    val space = CoordinateSpace.fitting(request.imageSize, request.viewportSize, request.transform)
    val open = decoder ?: return
    // Image pixels per screen pixel.
    val sampleSize = floor(1f / (space.fit * request.transform.sanitized().scale)).toInt().coerceAtLeast(1)
    val visible = space.toImage(FloatRect(0f, 0f, request.viewportSize.width, request.viewportSize.height))
    val region = visible.roundOut(imageSize).takeIf { space.isValid && sampleSize < baseSampleSize }
    val key = region?.let { it to sampleSize }
    if (key == tileKey) return
    tileKey = key
    tileJob?.cancel()
    if (region == null) {
      publishTiles(emptyList())
      return
    }
    tileJob = scope.launch {
      decodeOrientedRegion(open, region, sampleSize, orientation)?.let { publishTiles(listOf(PreviewTile.of(it))) }
    }
  }

  private fun publishTiles(published: List<PreviewTile>) {
    if (closed) return published.forEach(PreviewTile::close)
    pendingTiles.getAndSet(published)?.forEach(PreviewTile::close)
    revision.intValue++
  }

  /** Swaps in what was published, closing what it replaces. */
  fun frame(): Frame {
    revision.intValue
    pendingBase.getAndSet(null)?.let {
      base?.close()
      base = it
    }
    pendingTiles.getAndSet(null)?.let {
      tiles.forEach(PreviewTile::close)
      tiles = it
    }
    return Frame(base, tiles)
  }

  fun close() {
    closed = true
    tileJob?.cancel()
    frame()
    base?.close()
    base = null
    tiles.forEach(PreviewTile::close)
    tiles = emptyList()
  }

  private companion object {
    /** The longest side of the base layer, in pixels. */
    const val PREVIEW_LIMIT = 2048
  }
}

/** What [CropPreview] shows: the tile store's input. */
internal data class TileRequest(
  val imageSize: ImageSize,
  val viewportSize: FloatSize,
  val transform: CropTransform,
  val cropRect: FloatRect,
)

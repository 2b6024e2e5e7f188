package com.github.skydoves.crayfish.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.github.skydoves.crayfish.decode.DecodedRegion
import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.geometry.CoordinateSpace
import com.github.skydoves.crayfish.geometry.FloatRect
import kotlin.math.ceil
import kotlin.math.floor

/** A drawable [bitmap] of [region] of the upright image, in its pixels. */
internal class PreviewTile(val bitmap: ImageBitmap, val region: ImageRegion, val sampleSize: Int) {
  /**
   * Frees the pixels behind [bitmap]; the tile can't be drawn after this.
   */
  fun close() {
    bitmap.asSkiaBitmap().close()
  }

  companion object {
    /** Copies [decoded] into a tile and closes it. */
    fun of(decoded: DecodedRegion): PreviewTile {
      // Built before [decoded] is closed, because the bitmap is read from its image.
      val tile = PreviewTile(decoded.image.bufferedImage.toComposeImageBitmap(), decoded.region, decoded.sampleSize)
      decoded.close()
      return tile
    }
  }
}

/** Draws [base], then [tiles] over it, each at its region in image pixels. */
internal fun drawTileLayer(drawScope: DrawScope, base: PreviewTile?, tiles: List<PreviewTile>) {
  (listOfNotNull(base) + tiles).forEach { tile ->
    drawScope.drawImage(
      image = tile.bitmap,
      dstOffset = IntOffset(tile.region.left, tile.region.top),
      dstSize = IntSize(tile.region.width, tile.region.height),
    )
  }
}

/** Writes [space]'s image-to-viewport map into [matrix] and returns it. */
internal fun writeInto(space: CoordinateSpace, matrix: Matrix): Matrix {
  // Resets first so that every entry besides the six written below stays at identity.
  matrix.reset()
  val v = space.values
  // The six values are in the order scaleX, skewY, skewX, scaleY, translateX, translateY. This is
  // also the order AffineTransform's constructor takes in cropPixels.
  matrix.values[Matrix.ScaleX] = v[0]
  matrix.values[Matrix.SkewY] = v[1]
  matrix.values[Matrix.SkewX] = v[2]
  matrix.values[Matrix.ScaleY] = v[3]
  matrix.values[Matrix.TranslateX] = v[4]
  matrix.values[Matrix.TranslateY] = v[5]
  return matrix
}

/** The pixels this rect touches, clipped to an image of [size]; null when it misses it. */
internal fun FloatRect.roundOut(size: ImageSize): ImageRegion? =
  ImageRegion(floor(left).toInt(), floor(top).toInt(), ceil(right).toInt(), ceil(bottom).toInt())
    .intersect(ImageRegion.of(size))

/*
 * Holds the editable crop of one source as Compose state (status, transform, crop rect in viewport
 * pixels, viewport size and aspect ratio) and turns it into encoded bytes or an image. load opens
 * a region decoder on the IO dispatcher and records the outcome in status. The crop rect is seeded
 * only once status is Ready, the rect is empty and the coordinate space is valid, so seeding
 * happens in whichever of load or the viewport setter completes those conditions last. Each
 * transform edit is followed by correct, which moves or scales the image back over the crop rect.
 * cropPixels decodes just the region under the crop rect and draws it through the same
 * image-to-viewport map the preview uses.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.decode.DecodeBudget
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.decode.PlatformImage
import com.github.skydoves.crayfish.decode.RegionDecoder
import com.github.skydoves.crayfish.decode.reoriented
import com.github.skydoves.crayfish.encode.EncodeOptions
import com.github.skydoves.crayfish.encode.encode
import com.github.skydoves.crayfish.exif.ImageOrientation
import com.github.skydoves.crayfish.exif.toRawRegion
import com.github.skydoves.crayfish.geometry.CoordinateSpace
import com.github.skydoves.crayfish.geometry.CropCoverage
import com.github.skydoves.crayfish.geometry.CropTransform
import com.github.skydoves.crayfish.geometry.FloatPoint
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize
import com.github.skydoves.crayfish.geometry.RotationSnap
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The [CropState] of one [source], backed by Compose state. */
@Stable
public class RealCropState internal constructor(
  override val source: CropSource,
  initialAspectRatio: AspectRatio?,
  private var initialRestore: RestoredCropState?,
) : CropState {
  override var status: CropStatus by mutableStateOf(CropStatus.Loading)
    private set
  /**
   * Upright size: Ready stores the decoder size after the orientation's transformSize, so a stored
   * 200x100 image with a quarter-turn orientation reports 100x200.
   */
  override val imageSize: ImageSize get() = (status as? CropStatus.Ready)?.imageSize ?: ImageSize.Zero
  override var transform: CropTransform by mutableStateOf(CropTransform.Identity)
    internal set
  /**
   * In viewport pixels; an empty rect marks the state as not yet seeded, which seedIfNeeded
   * checks.
   */
  override var cropRect: FloatRect by mutableStateOf(FloatRect.Zero)
    internal set
  private var viewport by mutableStateOf(FloatSize.Zero)
  override var viewportSize: FloatSize
    get() = viewport
    /**
     * A first nonzero viewport can be what makes the coordinate space valid, so this tries to
     * seed; once the rect is non-empty, a resize does not reseed.
     */
    internal set(value) {
      viewport = value
      seedIfNeeded()
    }
  private var ratio by mutableStateOf(initialAspectRatio ?: AspectRatio.Free)
  override var aspectRatio: AspectRatio
    get() = ratio
    set(value) {
      // Drops any pending restore and rebuilds the crop rect for the new ratio.
      ratio = value
      reseed()
    }
  override var shape: CropShape by mutableStateOf(CropShape.Rectangle)
  override var isInteracting: Boolean by mutableStateOf(false)
    internal set
  override val coordinateSpace: CoordinateSpace
    get() = CoordinateSpace.fitting(imageSize, viewportSize, transform)
  override val recipe: CropRecipe
    get() = CropRecipe(aspectRatio, transform, cropRect.scale(1f / viewportSize.width, 1f / viewportSize.height))

  /** The open decoder while the source is loaded. */
  internal var decoder: RegionDecoder? by mutableStateOf(null)
    private set

  /** Opens the decoder off the main thread and reports the outcome in [status]. */
  internal suspend fun load() {
    // An already open decoder means a finished load, so repeated calls do not reopen the source.
    if (decoder != null) return
    status = try {
      // Only an IOException becomes a Failed status with DECODE_FAILED; other exceptions
      // propagate.
      val opened = withContext(Dispatchers.IO) { RegionDecoder.open(source) }
      decoder = opened
      CropStatus.Ready(opened.orientation.transformSize(opened.size), opened.orientation)
    } catch (e: IOException) {
      CropStatus.Failed(CropResult.Failure.Reason.DECODE_FAILED, e)
    }
    // Seeds only if the load succeeded and a valid viewport has already been set.
    seedIfNeeded()
  }

  internal fun closeDecoder() {
    // With the decoder gone, cropPixels refuses with NOT_READY until load opens it again.
    decoder?.close()
    decoder = null
  }

  override fun rotateTo(degrees: Float) {
    // The angle is stored as given, without normalising.
    transform = transform.copy(rotationDegrees = degrees)
    correct()
  }

  override fun rotateBy(degrees: Float) {
    // Adds to the current angle, so two calls with 90 leave 180.
    rotateTo(transform.rotationDegrees + degrees)
  }

  override fun toggleFlipHorizontal() {
    transform = transform.copy(flipHorizontal = !transform.flipHorizontal)
    correct()
  }

  override fun toggleFlipVertical() {
    transform = transform.copy(flipVertical = !transform.flipVertical)
    correct()
  }

  override fun rotateToNearestQuarterTurn() {
    // Every angle lies within 45 degrees of some quarter turn, so this always lands on one: 130
    // becomes 90.
    rotateTo(RotationSnap.snap(transform.rotationDegrees, thresholdDegrees = 45f))
  }

  override fun reset() {
    // reseed also discards a pending restore and builds a fresh rect from the aspect ratio.
    transform = CropTransform.Identity
    reseed()
  }

  /** Moves the transform so that the image covers the crop rect again. */
  internal fun correct() {
    // The coverage result also reports whether it panned or scaled; only the transform is kept.
    // With content bounds 0..100, a window from 20 to 80 and an x offset of 50, the offset comes
    // back as 20.
    transform = CropCoverage.correct(transform, coordinateSpace.contentBounds, cropRect).transform
  }

  private fun reseed() {
    // Cleared so the next seed uses initialCropRect instead of a saved rect.
    initialRestore = null
    cropRect = FloatRect.Zero
    seedIfNeeded()
  }

  private fun seedIfNeeded() {
    // A non-empty rect means seeding has already happened, so each reseed seeds at most once.
    if (status !is CropStatus.Ready || !cropRect.isEmpty || !coordinateSpace.isValid) return
    val restore = initialRestore
    // Taken and cleared before use, so a restore is applied at most once.
    initialRestore = null
    if (restore != null) transform = restore.transform
    // The saved normalised rect is scaled by the current viewport; (0, 0.25, 1, 0.75) at 400x400
    // gives (0, 100, 400, 300). An empty saved rect falls back to the initial rect.
    cropRect = restore?.normalizedCropRect?.scale(viewportSize.width, viewportSize.height)
      ?.takeUnless { it.isEmpty } ?: initialCropRect(this)
    // A restored transform need not cover the rect in this viewport, so coverage is repaired after
    // seeding.
    correct()
  }

  override suspend fun crop(options: EncodeOptions, budget: DecodeBudget): CropResult =
    when (val pixels = cropPixels(budget)) {
      is CropPixels.Refused -> pixels.result
      is CropPixels.Ready -> try {
        // Encoding runs on the Default dispatcher; the finally block closes the decoded pixels
        // whether encoding succeeds or throws.
        val bytes = withContext(Dispatchers.Default) { pixels.image.encode(options) }
        CropResult.Success(bytes, pixels.size, options.format)
      } catch (e: IOException) {
        CropResult.Failure(CropResult.Failure.Reason.ENCODE_FAILED, e)
      } finally {
        pixels.close()
      }
    }

  override suspend fun cropToImage(budget: DecodeBudget): CropImage =
    when (val pixels = cropPixels(budget)) {
      is CropPixels.Refused -> pixels.result as CropResult.Failure
      is CropPixels.Ready -> {
        // The image becomes the caller's, so only the intermediate decoded and reoriented pixels
        // are closed here.
        pixels.closeAllExcept(pixels.image)
        CropImage.Success(pixels.image)
      }
    }

  /**
   * Decodes the source pixels under the crop rect, turns them upright, and draws the crop window
   * through the preview's image-to-viewport map into an image of the crop's size in source pixels
   * (divided by the budget's sample size).
   */
  private suspend fun cropPixels(budget: DecodeBudget): CropPixels {
    // State is read once, before the switch to IO, so later edits cannot change the crop midway.
    val ready = status as? CropStatus.Ready
    val open = decoder
    val space = coordinateSpace
    val rect = cropRect
    val scale = transform.sanitized().scale
    // Loading, failed, closed, unseeded or zero-sized states all refuse with NOT_READY.
    if (ready == null || open == null || rect.isEmpty || !space.isValid) {
      return refused(CropResult.Failure.Reason.NOT_READY)
    }
    return withContext(Dispatchers.IO) {
      // The crop rect is mapped into upright image pixels and rounded outward; a rect outside the
      // image gives null and a refusal.
      val region = space.toImage(rect).roundOut(ready.imageSize) ?: return@withContext refused(CropResult.Failure.Reason.NOT_READY)
      // A 200x100 region needs 80000 ARGB bytes at sample 1; a budget of 20000 gives sample 2, and
      // one byte less gives 3.
      val sample = budget.sampleSizeFor(region.size)
      val decoded = try {
        // The decoder reads stored pixels, so the upright region is mapped back into the stored
        // orientation.
        open.decode(ready.orientation.toRawRegion(region, open.size), sample)
      } catch (e: IOException) {
        return@withContext refused(CropResult.Failure.Reason.DECODE_FAILED, e)
      } ?: return@withContext refused(CropResult.Failure.Reason.DECODE_FAILED)
      // Reorientation happens only for a non-normal orientation; the copy is kept separately so it
      // can be closed with the rest.
      val reoriented = decoded.image.takeIf { ready.orientation != ImageOrientation.NORMAL }
        ?.reoriented(ready.orientation)
      val stage = reoriented ?: decoded.image
      // Viewport pixels per output pixel.
      val pixel = space.fit * scale * sample
      // The max keeps each dimension at least 1 for a tiny crop rect.
      val size = ImageSize(max(1, (rect.width / pixel).roundToInt()), max(1, (rect.height / pixel).roundToInt()))
      val v = space.values
      // Stage pixel -> image pixel -> viewport -> output pixel.
      val toOutput = AffineTransform().apply {
        scale(1.0 / pixel, 1.0 / pixel)
        translate(-rect.left.toDouble(), -rect.top.toDouble())
        // The six values are in the same order writeInto puts into the preview's Matrix, so the
        // output matches what the preview shows.
        concatenate(AffineTransform(v[0], v[1], v[2], v[3], v[4], v[5]))
        translate(region.left.toDouble(), region.top.toDouble())
        scale(sample.toDouble(), sample.toDouble())
      }
      // ARGB output: any output pixel the stage does not reach stays transparent.
      val framed = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB)
      framed.createGraphics().apply {
        // Bilinear sampling smooths rotated or scaled output.
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(stage.bufferedImage, toOutput, null)
        dispose()
      }
      val image = PlatformImage(framed)
      // The decoded and reoriented images travel with the result so the caller can close them.
      CropPixels.Ready(image, size, region, open.format, decoded, reoriented, image)
    }
  }

  private fun refused(reason: CropResult.Failure.Reason, cause: Throwable? = null) =
    CropPixels.Refused(CropResult.Failure(reason, cause))

  /**
   * The Saver stores twelve floats: the ratio's width and height (0 and 0 for Free, restored as
   * Free because the first is not positive), offset, scale, rotation, the two flips as 1 or 0, and
   * the normalised crop rect.
   */
  internal companion object {
    /** Saves the [recipe] and restores it into a new state of [source]. */
    fun Saver(source: CropSource): Saver<RealCropState, Any> = listSaver(
      save = { state ->
        val recipe = state.recipe
        val fixed = recipe.aspectRatio as? AspectRatio.Fixed
        val t = recipe.transform
        val r = recipe.normalizedCropRect
        listOf(
          fixed?.width ?: 0f, fixed?.height ?: 0f, t.offset.x, t.offset.y, t.scale, t.rotationDegrees,
          if (t.flipHorizontal) 1f else 0f, if (t.flipVertical) 1f else 0f, r.left, r.top, r.right, r.bottom,
        )
      },
      restore = { v ->
        RealCropState(
          source = source,
          initialAspectRatio = if (v[0] > 0f) AspectRatio.Fixed(v[0], v[1]) else AspectRatio.Free,
          initialRestore = RestoredCropState(
            CropTransform(FloatPoint(v[2], v[3]), v[4], v[5], v[6] > 0f, v[7] > 0f),
            FloatRect(v[8], v[9], v[10], v[11]),
          ),
        )
      },
    )
  }
}

/** The largest rect of [state]'s aspect ratio centred in its content bounds; all of them when free. */
internal fun initialCropRect(state: CropState): FloatRect {
  val bounds = state.coordinateSpace.contentBounds
  // A free ratio takes the whole content bounds.
  val ratio = state.aspectRatio as? AspectRatio.Fixed ?: return bounds
  // The width is the smaller of the bounds width and the width that the bounds height allows. With
  // 400x200 bounds and a 1:1 ratio this gives 200x200, centred at (200, 200), so the rect is (100,
  // 100, 300, 300).
  val width = min(bounds.width, bounds.height * ratio.width / ratio.height)
  val height = width * ratio.height / ratio.width
  val center = bounds.center
  return FloatRect(center.x - width / 2f, center.y - height / 2f, center.x + width / 2f, center.y + height / 2f)
}

/**
 * Used to normalise the crop rect (by 1 over the viewport) and to scale it back.
 */
private fun FloatRect.scale(x: Float, y: Float) = FloatRect(left * x, top * y, right * x, bottom * y)

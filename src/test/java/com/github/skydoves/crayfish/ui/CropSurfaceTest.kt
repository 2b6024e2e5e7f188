/*
 * Tests the Compose crop surface from end to end in a test window. Each UI test composes a Cropper
 * through show and waits for the seeded crop rect. It then injects touch or accessibility actions
 * and checks the RealCropState's cropRect and transform, or the pixels of a root capture. Pixel
 * checks wait for the expected colour first, because tiles are decoded asynchronously. One test
 * drives TileStore directly without composition, and another checks that a TileStore supplied
 * through LocalTileStore stays open after the Cropper leaves composition.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.github.skydoves.crayfish.TestImages
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.decode.RegionDecoder
import com.github.skydoves.crayfish.geometry.CoordinateSpace
import com.github.skydoves.crayfish.geometry.CropCoverage
import com.github.skydoves.crayfish.geometry.CropTransform
import com.github.skydoves.crayfish.geometry.FloatRect
import com.github.skydoves.crayfish.geometry.FloatSize
import java.awt.Color
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The crop surface in the 1024x768 test window: a 200x100 image fills 1024x512 from y 128. */
class CropSurfaceTest {
  @get:Rule
  val rule = createComposeRule()

  /** Composes a Cropper with CropOverlay over [image] and waits for the seeded crop rect. */
  private fun show(
    image: BufferedImage = TestImages.quadrants(200, 100),
    ratio: AspectRatio = AspectRatio.Fixed(1f, 1f),
    gestures: CropGestures = CropGestures.Default,
    shape: CropShape = CropShape.Rectangle,
    overlay: Boolean = true,
  ): RealCropState {
    // The state is only known once the content lambda runs, so it is assigned from inside
    // setContent.
    lateinit var state: CropState
    rule.setContent {
      state = rememberCropState(CropSource(TestImages.file(image)), ratio)
      Cropper(state, Modifier.fillMaxSize(), gestures = gestures, overlay = { if (overlay) CropOverlay(it, shape = shape) })
    }
    // The crop rect stays empty until the state seeds it after the image is decoded and laid out,
    // so returning earlier would let tests assert against an empty rect.
    rule.waitUntil(5_000) { !state.cropRect.isEmpty }
    return state as RealCropState
  }

  private fun pixel(x: Int, y: Int): Int = rule.onRoot().captureToImage().toPixelMap()[x, y].toArgb()

  private fun isNear(x: Int, y: Int, color: Color) = TestImages.isNear(pixel(x, y), color)

  /**
   * This asks CropCoverage about the current transform, the content bounds and the crop rect, and
   * the pan and zoom test checks it after each gesture.
   */
  private fun RealCropState.covered() = CropCoverage.covers(transform, coordinateSpace.contentBounds, cropRect)

  @Test
  fun tileStoreDecodesABaseLayerAndAFinerTileWhenZoomed() {
    val decoder = RegionDecoder.open(CropSource(TestImages.file(TestImages.quadrants(4200, 100))))
    val store = TileStore()
    val viewport = FloatSize(400f, 400f)
    val zoomed = CropTransform(scale = 8f)
    // runBlocking waits for child coroutines launched in its scope, and the store gets that scope,
    // so its decoding work has finished before frame() is read.
    runBlocking {
      store.open(decoder, decoder.size, decoder.orientation)
      store.request(TileRequest(decoder.size, viewport, zoomed, FloatRect.Zero), this)
    }
    val frame = store.frame()
    assertEquals(3, frame.base!!.sampleSize)
    val tile = frame.tiles.single()
    assertEquals(1, tile.sampleSize)
    // Maps the whole 400x400 viewport back into image coordinates, which gives the region a
    // zoomed-in tile must span.
    val visible = CoordinateSpace.fitting(decoder.size, viewport, zoomed).toImage(FloatRect(0f, 0f, 400f, 400f))
    // The tile must reach across the visible width and cover the image's full 100 px height.
    assertTrue(tile.region.left <= visible.left && tile.region.right >= visible.right && tile.region.height == 100)
    store.close()
    decoder.close()
  }

  @Test
  fun previewShowsTheSourceColoursInPlace() {
    show(ratio = AspectRatio.Free, overlay = false)
    // Red at (256, 256) is the first sign that tiles have been drawn, since the upper half of the
    // image lies between y 128 and 384.
    rule.waitUntil(5_000) { isNear(256, 256, Color.RED) }
    assertTrue(isNear(768, 256, Color.GREEN) && isNear(256, 512, Color.BLUE) && isNear(768, 512, Color.YELLOW))
    // y 64 is above the image's top edge at 128, so the background shows there.
    assertTrue(isNear(512, 64, Color.BLACK))
  }

  @Test
  fun previewLeavesAnInjectedTileStoreOpen() {
    val store = TileStore()
    val shown = mutableStateOf(true)
    rule.setContent {
      CompositionLocalProvider(LocalTileStore provides store) {
        if (shown.value) Cropper(rememberCropState(CropSource(TestImages.file(TestImages.quadrants(200, 100)))), overlay = {})
      }
    }
    // A revision above zero shows the store has received content before the Cropper is removed.
    rule.waitUntil(5_000) { store.revision.intValue > 0 }
    shown.value = false
    rule.waitForIdle()
    // The store was supplied from outside, so removing the Cropper must not close it.
    assertFalse(store.closed)
  }

  @Test
  fun swipePansAndPinchZoomsWhileTheImageKeepsCovering() {
    val state = show()
    rule.onRoot().performTouchInput { swipe(Offset(600f, 400f), Offset(500f, 400f)) }
    rule.waitForIdle()
    assertTrue(state.transform.offset.x < -100f && state.covered())
    // Each finger moves outwards from 50 to 150 px from x 500, which triples their distance apart.
    rule.onRoot().performTouchInput { pinch(Offset(450f, 400f), Offset(350f, 400f), Offset(550f, 400f), Offset(650f, 400f)) }
    rule.waitForIdle()
    assertTrue(state.transform.scale > 1.5f && state.covered())
  }

  @Test
  fun draggingACornerResizesAtTheFixedRatio() {
    val state = show()
    // A 1:1 crop as tall as the 512 px image is 512 wide and centred: (1024 - 512) / 2 = 256.
    assertEquals(FloatRect(256f, 128f, 768f, 640f), state.cropRect)
    rule.onRoot().performTouchInput {
      down(Offset(256f, 128f))
      moveTo(Offset(300f, 200f))
      up()
    }
    rule.waitForIdle()
    // The width shrinks from 512 to 768 - 300 = 468, and the fixed ratio sets the top to 640 - 468
    // = 172, so the dragged y of 200 is ignored.
    assertEquals(FloatRect(300f, 172f, 768f, 640f), state.cropRect)
  }

  @Test
  fun swipeWithPanOffLeavesTheTransform() {
    val state = show(gestures = CropGestures(pan = false))
    val before = state.transform
    rule.onRoot().performTouchInput { swipe(Offset(600f, 400f), Offset(500f, 400f)) }
    rule.waitForIdle()
    assertEquals(before, state.transform)
  }

  @Test
  fun overlayNodeDescribesTheCropAndMovesItByTheStep() {
    val state = show()
    val node = rule.onNodeWithContentDescription("Crop area").fetchSemanticsNode()
    // 512 of the image's 1024 px width is 50%, and 512 of its 512 px height is 100%.
    assertEquals("Crop 50% wide and 100% high", node.config[SemanticsProperties.StateDescription])
    val actions = node.config[SemanticsActions.CustomActions]
    assertEquals(CropAccessibilityAction.entries.map(::defaultCropActionLabel), actions.map { it.label })
    val left = state.cropRect.left
    rule.runOnUiThread { assertTrue(actions.first { it.label == "Move crop right" }.action()) }
    // A single move step shifts the crop by 16 dp, converted to pixels with the test density.
    assertEquals(left + with(rule.density) { 16.dp.toPx() }, state.cropRect.left, 0.01f)
    // Enlarging would leave the image, which is as high as the crop.
    rule.runOnUiThread { assertTrue(!actions.first { it.label == "Enlarge crop" }.action()) }
  }

  /**
   * A plain white image makes any scrimmed pixel show up as grey.
   */
  private val white = BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).apply {
    createGraphics().apply {
      color = Color.WHITE
      fillRect(0, 0, 200, 100)
    }
  }

  @Test
  fun overlayScrimsOutsideTheCropRect() {
    show(image = white)
    rule.waitUntil(5_000) { isNear(512, 384, Color.WHITE) }
    // x 100 lies left of the crop's left edge at 256, so it is scrimmed, while (262, 134) lies 6
    // px inside the crop's top-left corner and stays white.
    assertTrue(isNear(100, 384, Color(102, 102, 102)) && isNear(262, 134, Color.WHITE))
  }

  @Test
  fun overlayScrimsTheCornersOfACircle() {
    show(image = white, shape = CropShape.Circle)
    rule.waitUntil(5_000) { isNear(512, 384, Color.WHITE) }
    // The same point near the square's corner falls outside the inscribed circle, so here it is
    // scrimmed.
    assertTrue(isNear(262, 134, Color(102, 102, 102)))
  }
}

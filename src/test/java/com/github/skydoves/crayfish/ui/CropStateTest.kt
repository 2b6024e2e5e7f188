/*
 * Drives RealCropState as a caller would. It composes a remembered state, loads it, sets a 400x400
 * viewport, and then crops. The results are decoded back and checked by size and corner colours.
 * The tests cover the seeded crop, flips and turns, a reduced budget, failures, and rebuilding a
 * state from a recipe or the Saver.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import com.github.skydoves.crayfish.TestImages
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.decode.DecodeBudget
import com.github.skydoves.crayfish.geometry.FloatSize
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class CropStateTest {
  @get:Rule
  val rule = createComposeRule()

  private val source = CropSource(TestImages.file(TestImages.quadrants(200, 100)))

  /** [state] loaded and sized (400x400) as Cropper does. */
  private fun load(state: CropState): RealCropState = (state as RealCropState).also {
    // The order matters: loading first leaves seeding to the viewport setter, as it happens in
    // use.
    runBlocking { it.load() }
    it.viewportSize = FloatSize(400f, 400f)
  }

  /** A state remembered as a caller does, then loaded. */
  private fun remembered(content: @Composable () -> CropState): RealCropState {
    var state: CropState? = null
    // setContent runs the composable so the state is remembered by composition.
    rule.setContent { state = content() }
    rule.waitForIdle()
    return load(state!!)
  }

  private fun RealCropState.cropped(budget: DecodeBudget = DecodeBudget.forOutput): BufferedImage {
    // The cast fails the test for anything other than success; the width check ties the reported
    // size to the decoded image.
    val result = runBlocking { crop(budget = budget) } as CropResult.Success
    return ImageIO.read(result.bytes.inputStream()).also { assertEquals(result.size.width, it.width) }
  }

  @Test
  fun cropsTheSeededRectToAJpegOfItsSourcePixels() {
    val state = remembered { rememberCropState(source) }
    assertTrue(state.status is CropStatus.Ready)
    val image = state.cropped()
    // A free ratio seeds the whole 400x200 content, and at a fit of 2 that gives 200x100.
    assertEquals(200 to 100, image.width to image.height)
    TestImages.assertCorners(image, TestImages.quadrantColors)
  }

  @Test
  fun flipsAndRotationsTurnTheCroppedPixels() {
    val state = remembered { rememberCropState(source) }
    state.toggleFlipHorizontal()
    // The horizontal flip swaps left and right.
    TestImages.assertCorners(state.cropped(), listOf(Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE))
    state.toggleFlipHorizontal()
    // A quarter turn: the 2:1 window now takes a 1:2 strip of the source, turned clockwise.
    state.rotateBy(90f)
    val turned = state.cropped()
    // The window is 200 wide in viewport pixels, so at a fit of 2 the output is 100 by 50.
    assertEquals(100 to 50, turned.width to turned.height)
    TestImages.assertCorners(turned, listOf(Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN))
    // reset restores the identity transform and the full seeded rect.
    state.reset()
    assertEquals(200 to 100, state.cropped().let { it.width to it.height })
  }

  @Test
  fun aSmallerBudgetGivesAProportionallySmallerOutput() {
    val state = remembered { rememberCropState(source) }
    // A quarter of the full ARGB size gives sample 2, so the output halves to 100x50.
    val image = state.cropped(DecodeBudget(200L * 100 * 4 / 4))
    assertEquals(100 to 50, image.width to image.height)
    TestImages.assertCorners(image, TestImages.quadrantColors)
  }

  @Test
  fun failsBeforeReadyAndForAnUnreadableFile() {
    lateinit var state: CropState
    rule.setContent { state = rememberCropState(source) }
    rule.waitForIdle()
    // Before load, the status is still Loading, so crop refuses with NOT_READY.
    val early = runBlocking { state.crop() }
    assertEquals(CropResult.Failure.Reason.NOT_READY, (early as CropResult.Failure).reason)
    // An empty temp file cannot be opened, so load ends in Failed with DECODE_FAILED.
    val broken = RealCropState(CropSource(File.createTempFile("crop", ".jpg")), null, null)
    runBlocking { broken.load() }
    assertEquals(CropResult.Failure.Reason.DECODE_FAILED, (broken.status as CropStatus.Failed).reason)
  }

  @Test
  fun aStateBuiltFromAnothersRecipeCropsTheSamePixels() {
    var recipe by mutableStateOf<CropRecipe?>(null)
    var second: CropState? = null
    val first = remembered {
      // A 1:1 ratio seeds a 200x200 viewport rect, giving a 100x100 output; the second state is
      // remembered only once a recipe exists.
      rememberCropState(source, initialAspectRatio = AspectRatio.Fixed(1f, 1f)).also {
        second = recipe?.let { rememberCropState(source, initialRecipe = it) }
      }
    }
    first.rotateBy(90f)
    val expected = first.cropped()
    assertEquals(100 to 100, expected.width to expected.height)
    recipe = first.recipe
    // Lets composition rerun so the second state is created from the recipe.
    rule.waitForIdle()
    val copy = load(second!!)
    assertEquals(first.recipe, copy.recipe)
    val actual = copy.cropped()
    assertEquals(100 to 100, actual.width to actual.height)
    assertEquals(TestImages.cornerColors(expected), TestImages.cornerColors(actual))
    // rememberSaveable's round trip restores the same recipe.
    val saver = RealCropState.Saver(source)
    // The SaverScope accepts every value, so save returns the float list.
    val saved = with(saver) { SaverScope { true }.save(first) }!!
    assertEquals(first.recipe, load(saver.restore(saved)!!).recipe)
  }
}

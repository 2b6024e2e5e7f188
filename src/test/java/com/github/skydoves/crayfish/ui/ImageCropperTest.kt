/*
 * Checks the suspending ImageCropper API the way a caller uses it. A request runs on a background
 * dispatcher while the test drives the dialog through the compose rule. It then reads what the
 * request returned after a button click or a failed decode. Results are decoded back with ImageIO
 * to check their pixel size.
 */
package com.github.skydoves.crayfish.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.github.skydoves.crayfish.TestImages
import com.github.skydoves.crayfish.decode.CropSource
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ImageCropperTest {
  @get:Rule
  val rule = createComposeRule()

  private val source = CropSource(TestImages.file(TestImages.quadrants(200, 100)))
  /**
   * Assigned inside the composition by ask and read by click once the dialog is up.
   */
  private lateinit var cropper: ImageCropper

  /** Shows the dialog for [cropper], then asks it for a crop as a caller does. */
  private fun <T> ask(call: suspend ImageCropper.() -> T): Deferred<T> {
    rule.setContent {
      cropper = rememberImageCropper()
      ImageCropperDialog(cropper)
    }
    rule.waitForIdle()
    // The request runs on Dispatchers.Default so that the suspended call does not block the test
    // thread while the rule clicks the dialog.
    return CoroutineScope(Dispatchers.Default).async { cropper.call() }
  }

  /** Clicks [label] once the dialog's state is seeded, and returns what the caller got. */
  private fun <T> Deferred<T>.click(label: String): T {
    // Clicking before the pending state's crop rect is seeded could act on an empty crop.
    rule.waitUntil(5_000) { cropper.pending?.cropRect?.isEmpty == false }
    rule.onNodeWithText(label).performClick()
    rule.waitUntil(5_000) { isCompleted }
    // The button going away shows that the dialog closed once the request finished.
    rule.onNodeWithText(label).assertDoesNotExist()
    // getCompleted is experimental, which is why the class opts in to ExperimentalCoroutinesApi.
    return getCompleted()
  }

  private fun CropResult?.size() =
    ImageIO.read((this as CropResult.Success).bytes.inputStream()).let { it.width to it.height }

  @Test
  fun cropReturnsTheSeededRectAsAJpeg() {
    val result = ask { crop(source) }.click("Crop")
    // With no ratio given, the seeded rect covers the whole 200x100 image.
    assertEquals(200 to 100, result.size())
    assertNull(cropper.pending)
  }

  @Test
  fun cropKeepsAFixedAspectRatio() {
    // At 1:1 the seeded crop is as high as the 100 px image, so it comes out 100x100.
    assertEquals(100 to 100, ask { crop(source, aspectRatio = AspectRatio.Fixed(1f, 1f)) }.click("Crop").size())
  }

  @Test
  fun cropToImageReturnsTheImage() {
    val image = ask { cropToImage(source) }.click("Crop") as CropImage.Success
    assertEquals(200 to 100, image.image.width to image.image.height)
  }

  @Test
  fun cancelReturnsNull() {
    assertNull(ask { crop(source) }.click("Cancel"))
  }

  @Test
  fun aFileThatIsNotAnImageEndsTheRequestWithNull() {
    // createTempFile makes an empty file, so decoding fails and the request ends on its own
    // without any click.
    val request = ask { crop(CropSource(File.createTempFile("crop", ".jpg"))) }
    rule.waitUntil(5_000) { request.isCompleted }
    assertNull(request.getCompleted())
  }
}

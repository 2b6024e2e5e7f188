/*
 * Checks crop coverage repair by pan and by scale, rotation snapping and normalising,
 * coordinate-space round trips, and orientation region mapping. A 100x100 square at the origin
 * serves as the content bounds for the coverage tests.
 */
package com.github.skydoves.crayfish.geometry

import com.github.skydoves.crayfish.decode.ImageRegion
import com.github.skydoves.crayfish.decode.ImageSize
import com.github.skydoves.crayfish.exif.ImageOrientation
import com.github.skydoves.crayfish.exif.toOrientedRegion
import com.github.skydoves.crayfish.exif.toRawRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
  private val bounds = FloatRect(0f, 0f, 100f, 100f)

  @Test
  fun coverageRepairsByPanWhenPanningSuffices() {
    val window = FloatRect(20f, 20f, 80f, 80f)
    val moved = CropTransform(offset = FloatPoint(50f, 0f))
    // An x offset of 50 moves the image to 50..150, so it no longer reaches the window's left edge
    // at 20.
    assertFalse(CropCoverage.covers(moved, bounds, window))
    val fixed = CropCoverage.correct(moved, bounds, window)
    assertTrue(fixed.translated && !fixed.scaled)
    assertTrue(CropCoverage.covers(fixed.transform, bounds, window))
    // The smallest pan back: at an offset of 20 the image spans 20..120, which covers 20..80.
    assertEquals(20f, fixed.transform.offset.x, 0.1f)
  }

  @Test
  fun coverageGrowsScaleWhenTheImageIsTooSmall() {
    val window = FloatRect(-10f, 20f, 110f, 80f)
    val fixed = CropCoverage.correct(CropTransform(), bounds, window)
    assertTrue(fixed.scaled)
    // The window is 120 wide against 100 of content, so scale grows to 1.2.
    assertEquals(1.2f, fixed.transform.scale, 0.01f)
    assertTrue(CropCoverage.covers(fixed.transform, bounds, window))
  }

  @Test
  fun coverageHoldsForRotatedTransforms() {
    val window = FloatRect(10f, 10f, 90f, 90f)
    val rotated = CropTransform(rotationDegrees = 45f)
    // The rotated square's corners cut into the window, so it needs a larger scale.
    assertFalse(CropCoverage.covers(rotated, bounds, window))
    val fixed = CropCoverage.correct(rotated, bounds, window)
    assertTrue(fixed.scaled)
    assertTrue(CropCoverage.covers(fixed.transform, bounds, window))
    // A quarter turn maps the square onto itself, so it still covers the window.
    assertTrue(CropCoverage.covers(CropTransform(rotationDegrees = 90f), bounds, window))
  }

  @Test
  fun rotationSnapIsInclusiveAndNormalizeWrapsNegatives() {
    // The snap is inclusive at its default threshold: 95 snaps to 90, while 95.1 stays.
    assertEquals(90f, RotationSnap.snap(95f), 0f)
    assertEquals(95.1f, RotationSnap.snap(95.1f), 0f)
    assertEquals(-90f, RotationSnap.snap(-86f), 0f)
    // Negative angles wrap into 0..360, and NaN becomes 0.
    assertEquals(330f, RotationSnap.normalize(-30f), 0f)
    assertEquals(0f, RotationSnap.normalize(Float.NaN), 0f)
  }

  @Test
  fun coordinateSpaceRoundTripsAtARotationWithAFlip() {
    val transform = CropTransform(FloatPoint(12f, -7f), 1.5f, 30f, flipHorizontal = true)
    val space = CoordinateSpace.fitting(ImageSize(200, 100), FloatSize(400f, 400f), transform)
    // The 200x100 image fits the 400x400 viewport at 2, as 400x200 centred vertically, even with
    // this transform set.
    assertEquals(FloatRect(0f, 100f, 400f, 300f), space.contentBounds)
    val point = FloatPoint(37f, 81f)
    val back = space.toImage(space.toViewport(point))
    assertEquals(point.x, back.x, 0.01f)
    assertEquals(point.y, back.y, 0.01f)
    // The flip mirrors about the centre: the image's top-left lands right of it at no rotation.
    val flipped = CoordinateSpace.fitting(ImageSize(200, 100), FloatSize(400f, 400f), CropTransform(flipHorizontal = true))
    // The horizontal flip sends the image's top left to the right edge of the content.
    assertEquals(FloatPoint(400f, 100f), flipped.toViewport(FloatPoint(0f, 0f)))
    // A zero viewport gives an invalid space.
    assertFalse(CoordinateSpace.fitting(ImageSize(200, 100), FloatSize.Zero, transform).isValid)
  }

  @Test
  fun orientedRegionsRoundTripForEveryOrientation() {
    val raw = ImageSize(10, 6)
    val region = ImageRegion(1, 2, 4, 5)
    ImageOrientation.entries.forEach { orientation ->
      val oriented = orientation.toOrientedRegion(region, raw)
      // Raw to oriented and back returns the same region for each orientation.
      assertEquals(orientation.name, region, orientation.toRawRegion(oriented, raw))
    }
    // A quarter turn on a raw 10x6 image maps (1, 2, 4, 5) to (1, 1, 4, 4).
    assertEquals(ImageRegion(1, 1, 4, 4), ImageOrientation.ROTATE_90.toOrientedRegion(region, raw))
  }
}

package com.github.skydoves.crayfish.geometry

import com.github.skydoves.crayfish.decode.ImageSize
import kotlin.math.min

/**
 * The map from oriented image pixels to viewport pixels: the image fitted inside the viewport
 * (contain, centred) as [contentBounds], then placed by a [CropTransform].
 *
 * @property fit Viewport pixels per image pixel at scale 1.
 */
public class CoordinateSpace private constructor(
  public val contentBounds: FloatRect,
  public val fit: Float,
  // x' = a x + c y + tx, y' = b x + d y + ty, in the order a, b, c, d, tx, ty.
  internal val values: FloatArray,
) {
  /**
   * Of the 2×2 linear part; zero when the fit or scale is zero, and then no point can be inverted.
   */
  private val determinant = values[0] * values[3] - values[1] * values[2]

  /** False when the image or viewport has no area, so nothing can be mapped. */
  public val isValid: Boolean =
    contentBounds.isFinite() && !contentBounds.isEmpty && determinant.isFinite() && determinant != 0f

  public fun toViewport(point: FloatPoint): FloatPoint = FloatPoint(
    values[0] * point.x + values[2] * point.y + values[4],
    values[1] * point.x + values[3] * point.y + values[5],
  )

  /**
   * Inverts toViewport: subtract the translation, then apply the inverse 2×2 matrix. Only
   * meaningful while isValid.
   */
  public fun toImage(point: FloatPoint): FloatPoint {
    val x = point.x - values[4]
    val y = point.y - values[5]
    return FloatPoint(
      (values[3] * x - values[2] * y) / determinant,
      (values[0] * y - values[1] * x) / determinant,
    )
  }

  /** The image-pixel bounds of viewport [rect]. */
  public fun toImage(rect: FloatRect): FloatRect = FloatRect.bounding(rect.corners().map(::toImage))

  public companion object {
    public fun fitting(
      imageSize: ImageSize,
      viewportSize: FloatSize,
      transform: CropTransform,
    ): CoordinateSpace {
      // The smaller ratio makes the image fit inside. For example, 4000 by 3000 in 800 by 800
      // gives fit 0.2: an 800 by 600 box 100 pixels from the top.
      val fit = min(viewportSize.width / imageSize.width, viewportSize.height / imageSize.height)
      val left = (viewportSize.width - imageSize.width * fit) / 2f
      val top = (viewportSize.height - imageSize.height * fit) / 2f
      // Margins are equal on both sides, so right and bottom mirror left and top.
      val bounds = FloatRect(left, top, viewportSize.width - left, viewportSize.height - top)
      // Sanitized so that a non-finite transform cannot reach the matrix.
      val t = transform.sanitized()
      val cos = cosDegrees(t.rotationDegrees)
      val sin = sinDegrees(t.rotationDegrees)
      val flipX = if (t.flipHorizontal) -t.scale else t.scale
      val flipY = if (t.flipVertical) -t.scale else t.scale
      // v = offset + c + R F (topLeft + fit p - c), with the scale folded into F.
      val center = bounds.center
      // The scaled, flipped vector from the centre to the content's top left; rotating it and
      // adding the centre gives the translation.
      val qx = flipX * (left - center.x)
      val qy = flipY * (top - center.y)
      return CoordinateSpace(
        contentBounds = bounds,
        fit = fit,
        values = floatArrayOf(
          fit * flipX * cos,
          fit * flipX * sin,
          -fit * flipY * sin,
          fit * flipY * cos,
          cos * qx - sin * qy + center.x + t.offset.x,
          sin * qx + cos * qy + center.y + t.offset.y,
        ),
      )
    }
  }
}

package com.github.skydoves.crayfish.geometry

/** Offset limits that keep the placed image over a target region. */
public object CropBounds {

  /**
   * The offset nearest to [transform]'s at which the image contains [target]: per axis of the
   * unrotated frame, the smallest shift, or centred when the image is the narrower.
   */
  public fun coerceOffset(
    transform: CropTransform,
    contentBounds: FloatRect,
    target: FloatRect,
  ): FloatPoint {
    val frame = unrotatedFrame(transform, contentBounds, target)
    val shift = FloatPoint(
      axisShift(frame.image.left, frame.image.right, frame.cover.left, frame.cover.right),
      axisShift(frame.image.top, frame.image.bottom, frame.cover.top, frame.cover.bottom),
    )
    return frame.toViewportOffset(transform.offset, shift)
  }

  /**
   * For example, cover 20..80 under image 0..100 gives 0, under image 30..130 gives -10, and under
   * image 0..50 gives 25, which centres it.
   */
  private fun axisShift(imageStart: Float, imageEnd: Float, coverStart: Float, coverEnd: Float) =
    when {
      // An image narrower than the cover cannot contain it, so it is centred on the cover instead.
      imageEnd - imageStart < coverEnd - coverStart ->
        (coverStart + coverEnd - imageStart - imageEnd) / 2f
      imageStart > coverStart -> coverStart - imageStart
      imageEnd < coverEnd -> coverEnd - imageEnd
      else -> 0f
    }
}

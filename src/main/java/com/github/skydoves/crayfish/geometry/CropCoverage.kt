package com.github.skydoves.crayfish.geometry

import kotlin.math.abs
import kotlin.math.max

/**
 * Whether a [CropTransform] keeps the crop window entirely inside the placed image, and how to
 * repair it when it does not. All checks run on the transform's unrotated projection (see
 * [unrotatedFrame]), so they hold uniformly at every rotation.
 */
public object CropCoverage {

  /**
   * The per-axis slack that [correct] over-covers beyond the cover region, as a guard band
   * around it.
   */
  public const val CORRECTION_SLACK: Float = 0.05f

  /**
   * Whether [transform] keeps [coverRegion] inside [contentBounds].
   *
   * @param tolerance Per-axis slack in the cover frame: the check passes while every edge deviates
   * outward by at most [tolerance]. Non-finite or non-positive values mean no slack.
   */
  public fun covers(
    transform: CropTransform,
    contentBounds: FloatRect,
    coverRegion: FloatRect,
    tolerance: Float = 0f,
  ): Boolean {
    if (!coverRegion.isUsable()) return true // no window — nothing forced outside
    if (!contentBounds.isUsable()) return false
    // Sanitizing first keeps non-finite transform fields out of the frame math.
    val frame = unrotatedFrame(transform.sanitized(), contentBounds, coverRegion)
    // Checking abs(tolerance) for finiteness rejects NaN and both infinities, and the positive
    // check drops zero and negatives.
    val slack = if (abs(tolerance).isFinite() && tolerance > 0f) tolerance else 0f
    return frame.image.inflate(slack).contains(frame.cover)
  }

  /**
   * Repair [transform] to cover [coverRegion].
   *
   * 1. If translating alone covers, it does.
   * 2. Otherwise the scale grows just enough to cover an over-cover band
   *    ([CORRECTION_SLACK] beyond the region), then the pan is coerced again.
   *    [CoverageCorrection.scaled] flags the scale change.
   *
   * Unusable [contentBounds] or [coverRegion] return the sanitized transform unchanged.
   */
  public fun correct(
    transform: CropTransform,
    contentBounds: FloatRect,
    coverRegion: FloatRect,
  ): CoverageCorrection {
    val clean = transform.sanitized()
    val unchanged = CoverageCorrection(clean, translated = false, scaled = false)
    if (!contentBounds.isUsable() || !coverRegion.isUsable()) return unchanged
    // Covering comes from the strict check with no tolerance, so edges that sit exactly on the
    // boundary still count as covered.
    if (covers(clean, contentBounds, coverRegion)) return unchanged

    // Panning aims at the inflated band, but success is judged against the plain region, so a
    // result that overshoots slightly still passes.
    val target = coverRegion.inflate(CORRECTION_SLACK)
    val panFixed = clean.copy(offset = CropBounds.coerceOffset(clean, contentBounds, target))
    if (covers(panFixed, contentBounds, coverRegion)) {
      return CoverageCorrection(panFixed, translated = true, scaled = false)
    }
    val frame = unrotatedFrame(clean, contentBounds, target)
    if (frame.image.isEmpty || !frame.image.isFinite()) return unchanged
    // The larger per-axis ratio is the smallest uniform scale that fits both axes, for example
    // cover 120x50 over image 100x100 gives 1.2.
    val multiplier =
      max(frame.cover.width / frame.image.width, frame.cover.height / frame.image.height)
    if (!multiplier.isFinite()) {
      // No finite scale encloses the cover; fall back to the pan correction.
      return CoverageCorrection(panFixed, translated = true, scaled = false)
    }
    // Clamping at 1 means the scale never shrinks here.
    val grown = clean.copy(scale = clean.scale * max(multiplier, 1f))
    val adjusted = grown.copy(offset = CropBounds.coerceOffset(grown, contentBounds, target))
    return CoverageCorrection(
      transform = adjusted,
      translated = adjusted.offset != clean.offset,
      scaled = adjusted.scale != clean.scale,
    )
  }

  private fun FloatRect.isUsable(): Boolean = isFinite() && !isEmpty
}

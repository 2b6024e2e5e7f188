package com.github.skydoves.crayfish.geometry

/**
 * How [CropCoverage.correct] adjusted a crop transform.
 *
 * @property transform The (possibly adjusted) crop transform.
 * @property translated Whether the pan offset was corrected.
 * @property scaled Whether the scale had to change.
 */
public data class CoverageCorrection(
  val transform: CropTransform,
  val translated: Boolean,
  val scaled: Boolean,
)

package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable

/** Which gestures the crop surface takes, and how far it zooms. */
@Immutable
public data class CropGestures(
  val pan: Boolean = true,
  val zoom: Boolean = true,
  val rotate: Boolean = true,
  val fling: Boolean = true,
  /** Dragging a corner handle resizes the crop rect. */
  val resize: Boolean = true,
  val maximumScale: Float = 10f,
) {
  /**
   * Default has every gesture on and caps zoom at scale 10.
   */
  public companion object {
    /** Every gesture on. */
    public val Default: CropGestures = CropGestures()
  }
}

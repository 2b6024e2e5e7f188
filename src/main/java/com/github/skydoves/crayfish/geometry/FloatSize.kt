package com.github.skydoves.crayfish.geometry

/** Immutable size in float pixels. */
public data class FloatSize(
  val width: Float,
  val height: Float,
) {
  public companion object {
    /**
     * Fitting an image into this size gives fit 0, so the CoordinateSpace is invalid.
     */
    public val Zero: FloatSize = FloatSize(0f, 0f)
  }
}

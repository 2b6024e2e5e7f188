package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable

/** The crop window's width to height ratio. */
@Immutable
public sealed interface AspectRatio {
  /** Any ratio. */
  public data object Free : AspectRatio

  /** A fixed [width]:[height] ratio, such as 16:9. */
  public data class Fixed(val width: Float, val height: Float) : AspectRatio
}

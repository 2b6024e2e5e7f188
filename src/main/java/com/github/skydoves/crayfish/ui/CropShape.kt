package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp

/**
 * Shape clipping rendered over the crop cell.
 *
 * Sealed interface so consumers can branch exhaustively.
 */
@Immutable
public sealed interface CropShape {

  /** Rectangle shape selection option. */
  public data object Rectangle : CropShape

  /**
   * Rounded rectangle shape selection option.
   *
   * @param cornerRadius corner radius as dp.
   */
  @Immutable
  public data class RoundedRectangle(
    val cornerRadius: Dp,
  ) : CropShape

  /** Circle shape selection option. */
  public data object Circle : CropShape

  /**
   * Custom shape built from a [build] lambda.
   *
   * @param build receives `(cellWidthPx, cellHeightPx)` and returns the clip path.
   */
  @Immutable
  public data class Custom(
    val build: (width: Float, height: Float) -> Path,
  ) : CropShape
}

package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.encode.EncodeOptions
import com.github.skydoves.crayfish.encode.EncodedFormat

/**
 * Requests a crop from anywhere and suspends until it resolves to a [CropResult] or [CropImage].
 *
 * ```kotlin
 * val cropper = rememberImageCropper()
 * scope.launch { val result = cropper.crop(source, aspectRatio = AspectRatio.Free) }
 * ```
 */
@Stable
public sealed interface ImageCropper {
  /**
   * The crop currently awaiting user input, to drive the dialog. `null` while idle.
   */
  public val pending: CropState?

  /**
   * Suspends until the crop is resolved.
   *
   * @param source The image to crop.
   * @param options How the cropped bitmap is encoded.
   * @param aspectRatio The crop aspect ratio.
   * @return The crop result.
   */
  public suspend fun crop(
    source: CropSource,
    options: EncodeOptions = EncodeOptions(EncodedFormat.JPEG),
    aspectRatio: AspectRatio = AspectRatio.Free,
  ): CropResult?

  /**
   * Suspends until the crop is resolved, returning a [CropImage] instead of encoded bytes.
   */
  public suspend fun cropToImage(source: CropSource, aspectRatio: AspectRatio = AspectRatio.Free): CropImage?

  /**
   * Dismisses the pending crop as cancelled.
   */
  public fun cancel()
}

/**
 * Creates and remembers an [ImageCropper].
 */
@Composable
public fun rememberImageCropper(): ImageCropper = remember { RealImageCropper() }

@file:JvmName("ImageCropperKt")

package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Creates and remembers an [ImageCropper].
 */
@Composable
public fun rememberImageCropper(): ImageCropper = remember { RealImageCropper() }

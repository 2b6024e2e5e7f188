package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The [TileStore] provided to the composition; `null` when none has been provided.
 */
internal val LocalTileStore: ProvidableCompositionLocal<TileStore?> = staticCompositionLocalOf<TileStore?> { null }

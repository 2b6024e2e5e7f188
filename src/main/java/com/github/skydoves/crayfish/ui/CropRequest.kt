package com.github.skydoves.crayfish.ui

import com.github.skydoves.crayfish.decode.CropSource

import kotlinx.coroutines.CompletableDeferred

/**
 * A pending crop of [source] into [output] with the given [aspectRatio].
 *
 * The [result] is completed with the [CropOutcome] once the crop finishes.
 */
public class CropRequest(
  public val source: CropSource,
  public val output: CropOutput,
  public val aspectRatio: AspectRatio,
  public val result: CompletableDeferred<CropOutcome> = CompletableDeferred(),
)

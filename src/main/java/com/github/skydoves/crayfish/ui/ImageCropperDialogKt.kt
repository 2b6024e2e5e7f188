package com.github.skydoves.crayfish.ui

import androidx.compose.runtime.Composable

// Default controls for the dialog, built from the default confirm and cancel buttons.
private val cropControlsLambda: @Composable (confirm: () -> Unit, cancel: () -> Unit) -> Unit =
  { confirm, cancel -> DefaultCropControls(confirm, cancel) }

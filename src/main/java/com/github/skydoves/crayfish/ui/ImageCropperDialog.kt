package com.github.skydoves.crayfish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A full-screen dialog that attaches to a [CropRequest] driven by an [ImageCropper] seam.
 *
 * While a request is pending, the dialog shows the crop surface with a control bar over it.
 * Dismissing the dialog calls [ImageCropper.finish] with [CropOutput.cancelled].
 *
 * @param cropper The crop seam to observe; renders nothing when no request is pending.
 * @param modifier The modifier for the dialog content.
 * @param style The crop overlay style.
 * @param gestures The gesture configuration.
 * @param shape The crop mask shape applied to the crop state and the overlay.
 * @param accessibility The crop overlay accessibility wiring.
 * @param properties Dialog window properties for the dialog.
 * @param controls The control bar composed over the crop surface. Receives the `confirm` action,
 *   which starts at most one crop at a time, and the `cancel` action.
 */
@Composable
public fun ImageCropperDialog(
  cropper: ImageCropper,
  modifier: Modifier = Modifier,
  style: CropStyle = CropStyle.Default,
  gestures: CropGestures = CropGestures.Default,
  shape: CropShape = CropShape.Rectangle,
  accessibility: CropAccessibility = CropAccessibility.Default,
  properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
  controls: @Composable (onConfirm: () -> Unit, onCancel: () -> Unit) -> Unit =
    { onConfirm, onCancel -> DefaultCropControls(confirm = onConfirm, cancel = onCancel) },
) {
  // The cast throws ClassCastException for any other ImageCropper implementation; this dialog
  // relies on RealImageCropper's request, finish and reset.
  val real = cropper as RealImageCropper
  // With no pending request nothing is composed, including the Dialog, so the window disappears as
  // soon as the request is cleared.
  val request = real.request ?: return

  Dialog(
    onDismissRequest = {
      real.finish(request.output.cancelled())
    },
    properties = properties,
  ) {
    // The source and aspect ratio come from the request captured when this content was first
    // composed.
    val state = rememberCropState(
      source = request.source,
      initialAspectRatio = request.aspectRatio,
    )
    // Assigned on every recomposition so a changed shape parameter reaches the existing state
    // without recreating it.
    state.shape = shape
    SideEffect { real.attachState(state) }

    val scope = rememberCoroutineScope()
    // Keyed on request so each new request starts with the guard cleared; it is never set back to
    // false here, so a failed crop leaves confirm inert until the request changes.
    var isCropping by remember(request) { mutableStateOf(false) }

    // Observes the crop state for the pending request.
    LaunchedEffect(request, state) {
      snapshotFlow { state.status }
        .collect { status ->
          when (status) {
            is CropStatus.Failed -> {
              // Roll back so a fresh crop can be started.
              withContext(Dispatchers.Main.immediate) {
                real.reset()
              }
            }

            // Runs each time the status turns Ready, so a return to Ready after an error reseeds
            // the rect and replaces any user adjustment.
            is CropStatus.Ready -> state.updateCropRect(initialCropRect(state))

            CropStatus.Loading -> Unit
          }
        }
    }

    Box(
      modifier = modifier
        .fillMaxSize()
        .background(Color.Black),
    ) {
      Cropper(
        state = state,
        style = style,
        gestures = gestures,
        overlay = { cropState ->
          CropOverlay(
            state = cropState,
            style = style,
            shape = shape,
            accessibility = accessibility,
          )
        },
        modifier = Modifier.fillMaxSize(),
      )

      // Guarded so that only one crop runs at a time.
      val startCrop: () -> Unit = {
        if (!isCropping) {
          isCropping = true
          // Launched in the composition scope, so the crop is cancelled if the dialog leaves
          // composition before it ends.
          scope.launch {
            real.cropAndFinish(request, state)
          }
        }
      }
      // Same outcome as dismissing the dialog: the request finishes with its cancelled output.
      val cancel: () -> Unit = { real.finish(request.output.cancelled()) }

      // Drawn after the Cropper so the bar sits above it and receives touches first within its own
      // bounds.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .align(Alignment.BottomCenter)
          .safeDrawingPadding(),
      ) {
        // Both actions are passed every recomposition; confirm only checks isCropping when
        // invoked, so repeated taps start one crop.
        controls(startCrop, cancel)
      }
    }
  }
}

/**
 * The default confirm/cancel overlay: a translucent black bar with the cancel label on the leading
 * side and the confirm label on the trailing side.
 *
 * Used as the [ImageCropperDialog] `controls` slot default.
 *
 * @param confirm Runs when the confirm button is clicked.
 * @param cancel Runs when the cancel button is clicked.
 * @param modifier The modifier for the control bar container.
 * @param confirmLabel The confirm button label text.
 * @param cancelLabel The cancel button label text.
 */
@Composable
public fun DefaultCropControls(
  confirm: () -> Unit,
  cancel: () -> Unit,
  modifier: Modifier = Modifier,
  confirmLabel: String = "Crop",
  cancelLabel: String = "Cancel",
) {
  // SpaceBetween pushes cancel to the leading edge and confirm to the trailing edge, following the
  // layout direction.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(Color.Black.copy(alpha = 0.6f))
      .padding(horizontal = 24.dp, vertical = 16.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CropTextButton(
      label = cancelLabel,
      onClick = cancel,
    )
    CropTextButton(
      label = confirmLabel,
      onClick = confirm,
    )
  }
}

/**
 * A plain clickable text rather than a Material button, so the bar needs no Material theme.
 */
@Composable
private fun CropTextButton(
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  BasicText(
    text = label,
    modifier = modifier
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 8.dp),
    style = TextStyle(
      color = Color.White,
      fontSize = 16.sp,
    ),
  )
}

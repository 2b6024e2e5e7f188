/*
 * A desktop demo window with two controls and a message line. Confirm launches a crop of the file
 * in the first argument, and the dialog hosts the cropping UI. A successful result's bytes go to
 * the file in the second argument, and any other outcome is shown as text.
 */
package com.github.skydoves.crayfish.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.github.skydoves.crayfish.decode.CropSource
import com.github.skydoves.crayfish.ui.CropResult
import com.github.skydoves.crayfish.ui.DefaultCropControls
import com.github.skydoves.crayfish.ui.ImageCropperDialog
import com.github.skydoves.crayfish.ui.rememberImageCropper
import java.io.File
import kotlinx.coroutines.launch

/** Crops image file `args[0]` in [ImageCropperDialog] and writes the JPEG to `args[1]`. */
fun main(args: Array<String>) = application {
  Window(onCloseRequest = ::exitApplication, title = "crayfish") {
    val cropper = rememberImageCropper()
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    Column {
      DefaultCropControls(
        confirm = {
          scope.launch {
            // crop suspends until the cropper's request finishes, so it runs in a launched
            // coroutine.
            val result = cropper.crop(CropSource(File(args[0])))
            // A null or failed result falls through to the message branch.
            message = if (result is CropResult.Success) {
              File(args[1]).writeBytes(result.bytes)
              "Wrote ${result.size.width}x${result.size.height} to ${args[1]}"
            } else {
              "No crop: $result"
            }
          }
        },
        cancel = ::exitApplication,
        confirmLabel = "Crop ${args[0]}",
        cancelLabel = "Quit",
      )
      BasicText(message)
    }
    // The dialog sits in the same window as the controls.
    ImageCropperDialog(cropper)
  }
}

// Stand-in for Fotoapparat (a camera device, not served here: plain stand-in): lens and flash
// settings change nothing, as every picture is a black frame (see PhotoResult).
package io.fotoapparat

import android.content.Context
import android.view.View
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.selector.back

@Suppress("UNUSED_PARAMETER")
class Fotoapparat(
        context: Context,
        view: View,
        focusView: View? = null,
        lensPosition: LensPosition = back(),
        scaleType: ScaleType = ScaleType.CenterCrop,
        cameraConfiguration: CameraConfiguration = CameraConfiguration.default(),
        cameraErrorCallback: (Exception) -> Unit = {}
) {
    fun start() {}

    fun stop() {}

    fun updateConfiguration(newConfiguration: UpdateConfiguration) {}

    fun switchTo(lensPosition: LensPosition, cameraConfiguration: CameraConfiguration) {}

    fun takePicture() = PhotoResult()
}

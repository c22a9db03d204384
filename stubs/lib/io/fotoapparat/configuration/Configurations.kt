// Stand-in for Fotoapparat's CameraConfiguration and UpdateConfiguration (a camera device, not
// served here: plain stand-in).
package io.fotoapparat.configuration

import io.fotoapparat.selector.Flash

class CameraConfiguration {
    companion object {
        fun default() = CameraConfiguration()
    }
}

data class UpdateConfiguration(val flashMode: Flash? = null)

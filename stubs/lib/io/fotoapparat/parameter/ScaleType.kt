// Stand-in for Fotoapparat's ScaleType (a camera device, not served here: plain stand-in).
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop }

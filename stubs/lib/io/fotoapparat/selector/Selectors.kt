// Stand-in for Fotoapparat's lens and flash selectors (a camera device, not served here: plain stand-in).
package io.fotoapparat.selector

enum class LensPosition { BACK, FRONT }
enum class Flash { ON, OFF }

fun back() = LensPosition.BACK
fun front() = LensPosition.FRONT
fun on() = Flash.ON
fun off() = Flash.OFF

// Stand-in for Fotoapparat's PhotoResult and PendingResult (a camera device, not served here:
// plain stand-in): saveToFile writes a black 640x480 JPEG, as from a covered lens; the
// whenAvailable callback then runs on the main looper.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File

class PhotoResult internal constructor() {
    fun saveToFile(file: File): PendingResult<Unit> {
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        frame.eraseColor(0xFF000000.toInt())
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return PendingResult(Unit)
    }
}

class PendingResult<T> internal constructor(private val value: T) {
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(value) }
    }
}

package apparatus.com.camera.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.util.Log

import java.io.File
import java.io.IOException

/**
 * Photo file helpers for the camera module: load a shot upright and at most 1280 px on its long
 * side, write GPS coordinates into a JPEG's EXIF, and copy the camera's EXIF details to another
 * JPEG.
 */
object ImageUtils {

    private const val TAG = "ImageUtils"
    private const val MAX_SIDE = 1280

    /** The camera details worth keeping on a derived photo; orientation and size are left out on purpose. */
    private val COPIED_TAGS = arrayOf(
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    )

    /** Decodes the file, turns it as its EXIF orientation says and scales it down to MAX_SIDE. */
    @Throws(IOException::class)
    fun createRotatedAndResizedImageBitmap(file: File): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(file, bounds)
        // Decoding at a power-of-two fraction first keeps large camera shots within memory.
        var sampleSize = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2
        }
        val decoded = decode(file, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: throw IOException("Cannot decode ${file.path}")

        val degrees = rotationOf(file)
        val longSide = Math.max(decoded.width, decoded.height)
        val scale = if (longSide > MAX_SIDE) MAX_SIDE.toFloat() / longSide else 1f
        if (degrees == 0f && scale == 1f) {
            return decoded
        }
        val matrix = Matrix().apply {
            postRotate(degrees)
            postScale(scale, scale)
        }
        val result = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (result != decoded) {
            decoded.recycle()
        }
        return result
    }

    /** Writes the fix into the JPEG's GPS tags; without a fix the file is left as it is. */
    fun storeGeoCoordsToImage(file: File, location: Location?) {
        if (location == null) return
        try {
            val exif = ExifInterface(file.path)
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.latitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (location.latitude >= 0) "N" else "S")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.longitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (location.longitude >= 0) "E" else "W")
            exif.saveAttributes()
        } catch (e: IOException) {
            Log.e(TAG, "storeGeoCoordsToImage : $e")
        }
    }

    fun copyExif(srcPath: String, dstPath: String) {
        try {
            val source = ExifInterface(srcPath)
            val target = ExifInterface(dstPath)
            for (tag in COPIED_TAGS) {
                source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
            }
            target.saveAttributes()
        } catch (e: IOException) {
            Log.e(TAG, "copyExif : $e")
        }
    }

    private fun decode(file: File, options: BitmapFactory.Options): Bitmap? =
            file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }

    private fun rotationOf(file: File): Float {
        val orientation = try {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }

    /** Degrees as EXIF wants them, e.g. 13.7563 -> "13/1,45/1,22680/1000". */
    private fun toRational(coordinate: Double): String {
        var value = Math.abs(coordinate)
        val degrees = value.toInt()
        value = (value - degrees) * 60
        val minutes = value.toInt()
        value = (value - minutes) * 60
        val seconds = Math.round(value * 1000)
        return "$degrees/1,$minutes/1,$seconds/1000"
    }
}

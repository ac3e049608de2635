/*
 * Keeps item photos as app-private JPEG files. A picture from a content Uri is decoded, shrunk,
 * turned upright and written under filesDir/images with a random name. The returned path is what
 * items store, and deleteImage removes such a file by that path. The Uri is opened twice, once for
 * pixels and once for EXIF, so it must be readable more than once.
 */
package org.taltador.pocketcheck.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object ImageUtils {
    private const val MAX_SIZE = 1024
    private const val JPEG_QUALITY = 80

    /**
     * Saves the picture at [uri] as a JPEG under filesDir/images, scaled so that its longer side
     * is at most 1024 px and turned the way its EXIF orientation shows it. Returns the file's
     * path, or null when the picture cannot be read.
     */
    fun saveCompressedImage(context: Context, uri: Uri): String? {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        // Example: a 3000 by 2000 picture gives 1024/3000 ≈ 0.341 and is scaled to 1024 by 682,
        // with the height truncated. A picture no larger than 1024 on both sides gives a scale of
        // 1 or more and is kept as decoded.
        val scale = MAX_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else {
            bitmap
        }
        // The copy carries no EXIF, so a picture stored as the sensor saw it is turned (and
        // mirrored) here to show as the original does.
        val exif = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
        val orientation = Matrix().apply {
            // Post operations apply in call order, so the mirror happens before the turn. With no
            // EXIF the matrix stays identity and only a copy is made.
            if (exif?.isFlipped == true) postScale(-1f, 1f)
            postRotate(exif?.rotationDegrees?.toFloat() ?: 0f)
        }
        val upright = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, orientation, true)
        val dir = File(context.filesDir, "images").apply { mkdirs() }
        val file = File(dir, "${UUID.randomUUID()}.jpg")
        FileOutputStream(file).use { upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file.absolutePath
    }

    /** Deletes the image file at [path]; null does nothing. */
    fun deleteImage(path: String?) {
        if (path != null) File(path).delete()
    }
}

/*
 * Reads the EXIF orientation tag of an image file and turns it into a rotation in degrees.
 */
package uts.sdk.modules.puxApi

import android.media.ExifInterface
import java.io.IOException

/**
 * The EXIF orientation of the image at path, as degrees: 0, 90, 180 or 270. A file that can't be
 * read gives 0.
 */
fun getImageRotationKT(path: String): Number {
	val orientation = try {
		ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
	} catch (e: IOException) {
		ExifInterface.ORIENTATION_NORMAL
	}
	// Mirrored orientations (flips, transpose, transverse) fall to else and give 0, as a missing
	// tag does.
	return when (orientation) {
		ExifInterface.ORIENTATION_ROTATE_90 -> 90
		ExifInterface.ORIENTATION_ROTATE_180 -> 180
		ExifInterface.ORIENTATION_ROTATE_270 -> 270
		else -> 0
	}
}

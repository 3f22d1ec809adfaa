/*
 * Checks that getImageRotationByJs reports a written EXIF ROTATE_90 tag as 90 and a path with no
 * file as 0.
 */
package uts.sdk.modules.puxApi

import android.graphics.Bitmap
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.MediaHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PuxApiTest {
    @Test
    fun imageRotationIsTheExifOrientationInDegrees() {
        MediaHost.start()
        val file = File(MediaHost.app.filesDir, "rotated.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // saveAttributes rewrites the JPEG in place with the new orientation tag.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        assertEquals(90, getImageRotationByJs(file.path))
        // none.jpg is never created.
        assertEquals(0, getImageRotationByJs(File(MediaHost.app.filesDir, "none.jpg").path))
    }
}

/*
 * Tests the media module's JS-facing functions against media that MediaHost adds. Before each
 * test, start registers an empty media store and the cache is cleared. Then a Camera image (date
 * 1000), a Screenshots image (2000) and a Camera video (3000) are added, so the newest-first order
 * is video, screenshot, image. groups and files wrap the callback calls in MediaHost.result with
 * both success and fail going to it, and colour and width read back the JPEGs the plug-in writes.
 */
package uts.sdk.modules.puxMedia

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.MediaHost
import uts.sdk.modules.MediaHost.result
import java.io.File

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class PuxMediaTest {
    private var image = 0L
    private var screenshot = 0L
    private var video = 0L

    @Before
    fun addMedia() {
        MediaHost.start()
        // Cleared before media is added, so each test starts with no thumbnails or frames cached.
        clearMediaCacheByJs()
        image = MediaHost.addImage("a.jpg", 1, "Camera", 1_000, 400, 400, Color.RED)
        screenshot = MediaHost.addImage("b.jpg", 2, "Screenshots", 2_000, 400, 300, Color.GREEN)
        video = MediaHost.addVideo("c.mp4", 1, "Camera", 3_000, mapOf(0L to Color.BLUE, 1_000L to Color.YELLOW, 5_000L to Color.MAGENTA))
    }

    private fun groups(type: String, size: Int) = result { done ->
        getMediaGroupsByJs(GetMediaGroupsOptionsJSONObject().apply { mediaType = type; frameSize = size; success = done; fail = done })
    } as UTSArray<MediaGroup>

    private fun files(bucket: String, page: Int, size: Int, thumbnail: Int) = result { done ->
        getMediaFilesByJs(GetMediaFilesOptionsJSONObject().apply {
            bucketId = bucket; this.page = page; pageSize = size; thumbnailSize = thumbnail; success = done; fail = done
        })
    } as UTSArray<MediaFile>

    /** The colour of a saved JPEG, each channel snapped to 0 or 255 against compression's drift. */
    private fun colour(path: String?): Int {
        // Reading (10, 10) needs an image at least 11 pixels on each side; every size asked for in
        // these tests is 100 or more.
        val p = BitmapFactory.decodeFile(path).getPixel(10, 10)
        // A channel of 128 or more becomes 255, otherwise 0: red decoded as (254, 3, 1) becomes
        // (255, 0, 0).
        return Color.rgb(Color.red(p) / 128 * 255, Color.green(p) / 128 * 255, Color.blue(p) / 128 * 255)
    }

    private fun width(path: String?) = BitmapFactory.decodeFile(path).width

    @Test
    fun permissionIsTrueWhenGrantedAndFalseWhenDenied() {
        shadowOf(MediaHost.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(true, result { requestMediaPermissionByJs(it) })
        shadowOf(MediaHost.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(false, result { requestMediaPermissionByJs(it) })
    }

    @Test
    fun groupsCountAlbumsNewestFirstWithCoversOfTheSizeAsked() {
        val all = groups("both", 0)
        // Albums are ordered by their newest item. Camera holds the video (3000), so it comes
        // before Screenshots. A frameSize of 0 gives no cover.
        assertEquals(listOf("recent 最近项目 3", "1 Camera 2", "2 Screenshots 1"), all.map { "${it.id} ${it.name} ${it.count}" })
        assertNull(all[0].frame)
        val images = groups("image", 100)
        // Counting images only, Screenshots (2000) is newer than the Camera image (1000), so the
        // order flips and each album counts 1.
        assertEquals(listOf("recent 2", "2 1", "1 1"), images.map { "${it.id} ${it.count}" })
        // images[2] is Camera, whose cover is a.jpg (red), scaled to 100 wide.
        assertEquals(100, width(images[2].frame))
        assertEquals(Color.RED, colour(images[2].frame))
        // The video-only recent group's cover is the video's frame at 0 ms, which is blue.
        assertEquals(Color.BLUE, colour(groups("video", 100)[0].frame))
    }

    @Test
    fun filesPageNewestFirstWithEveryFieldAndThumbnails() {
        val recent = files("recent", 1, 30, 100)
        assertEquals(listOf(video, screenshot, image), recent.map { it.id })
        val a = recent[2]
        val stored = File(a.path)
        // bucketId comes back as the string "1". The size equals the stored file's length, and
        // date_added 1_000 s is reported as 1_000_000 ms.
        assertEquals(
            listOf("1", "Camera", "a.jpg", stored.length(), 1_000_000L, 400, 400, "image/jpeg", null),
            listOf(a.bucketId, a.bucketName, a.name, a.size, a.date, a.width, a.height, a.type, a.duration)
        )
        // The video's duration is its latest frame time, 5000 ms.
        assertEquals(5_000L, recent[0].duration)
        assertEquals(100, width(a.thumbnail))
        // Pages start at 1. Bucket 1 holds the video and the image, so page 2 of size 1 is the
        // older one, the image.
        val page2 = files("1", 2, 1, 200)
        assertEquals(listOf(image), page2.map { it.id })
        // A thumbnail of another size is a different file.
        assertNotEquals(a.thumbnail, page2[0].thumbnail)
        assertEquals(200, width(page2[0].thumbnail))
        // A page past the end gives an empty array through success, not fail.
        assertEquals(0, files("1", 3, 1, 0).size)
    }

    @Test
    fun frameAtTimeIsTheVideosFrameAtThatTime() {
        assertEquals(Color.YELLOW, colour(getFrameAtTimeByJs(video, 1_000)))
        assertEquals(Color.MAGENTA, colour(getFrameAtTimeByJs(video, 5_000)))
        // No row has id image + 100, since only three were added, and the result is an empty
        // string.
        assertEquals("", getFrameAtTimeByJs(image + 100, 0))
    }

    @Test
    fun clearMediaCacheRemovesThumbnailsAndFrames() {
        // One video frame and one thumbnail, both written to the cache.
        val cached = listOf(getFrameAtTimeByJs(video, 1_000), files("recent", 1, 1, 100)[0].thumbnail!!)
        assertTrue(cached.all { File(it).exists() })
        assertTrue(clearMediaCacheByJs())
        assertFalse(cached.any { File(it).exists() })
    }

    /** A media store that refuses every query, as one does to an app without the storage permission. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Throws on every query, so any read that the plug-in makes of the media store fails.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            throw SecurityException("no storage permission")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun groupsAndFilesReportAFailingMediaStoreToFail() {
        // Replaces MediaStoreProvider for this test only; the next test's start registers it
        // again.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, "media")
        val failed = listOf(
            result { done -> getMediaGroupsByJs(GetMediaGroupsOptionsJSONObject().apply { success = done; fail = done }) },
            result { done -> getMediaFilesByJs(GetMediaFilesOptionsJSONObject().apply { success = done; fail = done }) }
        )
        // Both calls must reach fail; a success value would make the MediaFail cast throw.
        assertEquals(listOf(9010001, 9010001), failed.map { (it as MediaFail).errCode })
    }

    @Test
    fun mediaFailTakesItsMessageFromMediaErrors() {
        val known = MediaFailImpl(9010001)
        assertEquals(listOf("pux-media", 9010001, "Execution failed!"), listOf(known.errSubject, known.errCode, known.errMsg))
        // A code with no known message still builds a MediaFail, with an empty errMsg.
        assertEquals("", MediaFailImpl(9010999).errMsg)
    }
}

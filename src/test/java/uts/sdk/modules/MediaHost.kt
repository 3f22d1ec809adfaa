/*
 * Prepares what the plug-in's functions need under Robolectric and puts media on the device. start
 * must run before anything else: it hands UTSAndroid the application and a live activity,
 * registers MediaStoreProvider under the "media" authority and lets the video retriever resolve
 * file descriptors. addImage and addVideo each write a file into the app's files directory and
 * insert a row for it through the content resolver, returning that row's id. result turns a
 * callback-based call into a blocking one.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import device.media.MediaStoreProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The runtime's and the device's part, for the tests and the example: sets UTSAndroid's context
 * and activity, registers the media-store stand-in and puts media files on it.
 */
object MediaHost {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * FileDescriptor's private int is read reflectively so that a descriptor can be turned into
     * its /proc/self/fd entry.
     */
    private val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

    fun start() {
        UTSAndroid.setHost(app, Robolectric.buildActivity(Activity::class.java).setup().get())
        // Each registration creates a new provider with an empty table, so every start begins with
        // no media.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Robolectric's retriever knows a video by its path: a descriptor is mapped back to it.
        DataSource.setFileDescriptorTransform { fd, _ ->
            Files.readSymbolicLink(Paths.get("/proc/self/fd/${fdField.getInt(fd)}")).toString()
        }
        // Robolectric's native graphics set up their JNI class references on first use, and two of
        // the plug-in's worker threads doing that at once can abort the JVM: do it here, once.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(jpeg("warm-up.jpg", 1, 1, Color.BLACK)))
    }

    private fun jpeg(name: String, width: Int, height: Int, color: Int): File {
        // The path is canonical so that it matches the resolved path that reading the
        // /proc/self/fd link gives back.
        val file = File(app.filesDir, name).canonicalFile
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun insert(uri: Uri, file: File, bucketId: Long, bucket: String, mime: String, date: Long, width: Int, height: Int, duration: Long?): Long {
        val values = ContentValues().apply {
            put("bucket_id", bucketId); put("bucket_display_name", bucket); put("_display_name", file.name)
            // date_added is in seconds, as the media store keeps it; the tests read it back from
            // MediaFile.date in ms (1_000 becomes 1_000_000). An image's duration is null and is
            // stored as SQL NULL.
            put("_data", file.path); put("mime_type", mime); put("_size", file.length()); put("date_added", date)
            put("width", width); put("height", height); put("duration", duration)
        }
        // The returned uri ends in the new row's id, which parseId takes.
        return ContentUris.parseId(app.contentResolver.insert(uri, values)!!)
    }

    /** A JPEG of one colour in the album bucketId, added at date (seconds); its id. */
    fun addImage(name: String, bucketId: Long, bucket: String, date: Long, width: Int, height: Int, color: Int): Long =
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg(name, width, height, color), bucketId, bucket, "image/jpeg", date, width, height, null)

    /** A video whose frames (time in ms to colour) the device's decoder gives; its id. */
    fun addVideo(name: String, bucketId: Long, bucket: String, date: Long, frames: Map<Long, Int>): Long {
        // 64 zero bytes are enough here: the file only needs to exist and have a size, because its
        // frames come from the retriever, keyed by path.
        val file = File(app.filesDir, name).canonicalFile.apply { writeBytes(ByteArray(64)) }
        frames.forEach { (ms, color) ->
            val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            // addFrame takes microseconds, hence ms * 1000: the frame at 2_000 ms is registered at
            // 2_000_000.
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.path), ms * 1000, frame)
        }
        // The duration is the latest frame time: {0, 1000, 5000} gives 5000. An empty map makes
        // max() throw NoSuchElementException.
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, bucketId, bucket, "video/mp4", date, 320, 240, frames.keys.max())
    }

    /** What the first callback that call hands on is given, once it comes. */
    fun result(call: (UTSCallback) -> Unit): Any? {
        val done = CountDownLatch(1)
        var value: Any? = null
        // Only the first argument is kept. The write happens before countDown, so the waiting
        // thread sees it even when the plug-in calls back on another thread.
        call(UTSCallback { value = it.firstOrNull(); done.countDown() })
        // A call that never calls back fails with "no callback" after 20 seconds rather than
        // hanging.
        check(done.await(20, TimeUnit.SECONDS)) { "no callback" }
        return value
    }
}

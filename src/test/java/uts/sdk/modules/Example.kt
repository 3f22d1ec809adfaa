/*
 * Runs each of the plug-in's JS-facing media functions once, against media that MediaHost puts on
 * the device under Robolectric, and prints what each returns. MediaHost.start must come first,
 * because it gives UTSAndroid its context and activity and registers the media store. The images
 * and the video are inserted, and the storage permission is granted, before any call reads them.
 * Callback-style calls go through MediaHost.result, which blocks until success or fail fires; the
 * frame, rotation and cache calls return their values directly.
 */
package uts.sdk.modules

import android.Manifest
import android.graphics.Color
import io.dcloud.uts.UTSArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.MediaHost.result
import uts.sdk.modules.puxMedia.GetMediaFilesOptionsJSONObject
import uts.sdk.modules.puxMedia.GetMediaGroupsOptionsJSONObject
import uts.sdk.modules.puxMedia.MediaFile
import uts.sdk.modules.puxMedia.MediaGroup
import uts.sdk.modules.puxMedia.clearMediaCacheByJs
import uts.sdk.modules.puxMedia.getFrameAtTimeByJs
import uts.sdk.modules.puxMedia.getMediaFilesByJs
import uts.sdk.modules.puxMedia.getMediaGroupsByJs
import uts.sdk.modules.puxMedia.requestMediaPermissionByJs
import uts.sdk.modules.puxApi.getImageRotationByJs

/** The start: does the runtime's part, then calls each ByJs function and prints its result. */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        MediaHost.start()
        MediaHost.addImage("beach.jpg", 11, "Camera", 1_700_000_000, 640, 480, Color.CYAN)
        MediaHost.addImage("chart.jpg", 22, "Screenshots", 1_700_000_100, 300, 600, Color.GRAY)
        // Frame times are in milliseconds, and the video's stored duration is the largest key: {0,
        // 2000} gives 2000.
        val video = MediaHost.addVideo("party.mp4", 11, "Camera", 1_700_000_200, mapOf(0L to Color.RED, 2_000L to Color.BLUE))
        shadowOf(MediaHost.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        println("permission: " + result { requestMediaPermissionByJs(it) })
        // success and fail both get done, so either outcome ends the wait. A fail object is not a
        // UTSArray, so it would make the cast throw.
        val groups = result { done ->
            getMediaGroupsByJs(GetMediaGroupsOptionsJSONObject().apply { frameSize = 200; success = done; fail = done })
        } as UTSArray<MediaGroup>
        groups.forEach { println("group: ${it.id} ${it.name} count=${it.count} frame=${it.frame}") }
        val files = result { done ->
            getMediaFilesByJs(GetMediaFilesOptionsJSONObject().apply { pageSize = 10; thumbnailSize = 120; success = done; fail = done })
        } as UTSArray<MediaFile>
        files.forEach {
            println("file: ${it.id} ${it.name} in ${it.bucketName} ${it.type} ${it.width}x${it.height} ${it.size} bytes " +
                "date=${it.date} duration=${it.duration} path=${it.path} thumbnail=${it.thumbnail}")
        }
        println("frame at 2000 ms: " + getFrameAtTimeByJs(video, 2_000))
        // Files come newest first, so files[1] is chart.jpg (date 1_700_000_100, between the video
        // and beach.jpg). MediaHost writes no orientation tag into its JPEGs.
        println("rotation of ${files[1].name}: " + getImageRotationByJs(files[1].path))
        println("cache cleared: " + clearMediaCacheByJs())
    }
}

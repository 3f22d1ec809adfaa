/*
 * Connects the app to one shared MediaStore for permission checks, album lists, paged media files,
 * video frames and cache clearing. Missing options get defaults before each store call, native
 * results are copied into MediaGroup or MediaFile arrays, and failures reach fail callbacks as
 * MediaFailImpl. The ByJs functions adapt JSON-style options and callbacks to the typed ones.
 */
package uts.sdk.modules.puxMedia

import android.app.Activity
import android.content.Context
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.IOException

val UniErrorSubject = "pux-media"

/**
 * MediaFailImpl looks up its errCode here; codes not listed get an empty message.
 */
val MediaErrors = Map<Number, String>(
    _uA(
        _uA<Any>(9010001, "Execution failed!"),
        _uA<Any>(9010002, "No permission!"),
    )
)

//region 权限
val context: Context = UTSAndroid.getAppContext()!!;
/**
 * Both values use !!, so loading this file throws if the app context or uni activity is
 * unavailable.
 */
val activity: Activity = UTSAndroid.getUniActivity()!!;


/**
 * Answers true at once if READ_EXTERNAL_STORAGE is already granted; otherwise it asks the system,
 * answering true from the grant handler and false from the denial handler.
 */
fun requestMediaPermission(callback: (Boolean) -> Unit) {
    val permissions = _uA("android.permission.READ_EXTERNAL_STORAGE")

    if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
        callback(true)
    } else {
        // 权限请求
        UTSAndroid.requestSystemPermission(activity, permissions, { allRight: Boolean, _: UTSArray<String> ->
            callback(true)
        }, { doNotAskAgain: Boolean, _: UTSArray<String> ->
            callback(false)
        })
    }
}
//endregion

//region 获取媒体数据
val mediaStore: MediaStore = MediaStore(context)

/**
 * Defaults are mediaType "both" and frameSize 0; toInt truncates, so 120.9 becomes 120. The
 * callbacks are read before the store call.
 */
fun getMediaGroups(options: GetMediaGroupsOptions) {
    val success = options.success
    val fail = options.fail
    mediaStore.getMediaGroups(
        options.mediaType ?: "both",
        options.frameSize?.toInt() ?: 0,
        {
            // Each native entry is copied into a MediaGroup whose last argument is an empty array.
            val groups = UTSArray.fromNative(it)
            val media: UTSArray<MediaGroup> = UTSArray()
            groups.forEach { group ->
                media.push(MediaGroup(
                    group.id,
                    group.name,
                    group.count,
                    group.frame,
                    UTSArray()
                ))
            }
            success?.invoke(media)
        },
        {
            // The store's error value becomes errCode; without a fail callback the error is
            // dropped.
            fail?.invoke(MediaFailImpl(it))
        }
    )
}

/**
 * Defaults are mediaType "both", bucketId "recent", page 1, pageSize 30 and thumbnailSize 0;
 * passing only page = 2 asks for the second 30-item page under "recent".
 */
fun getMediaFiles(options: GetMediaFilesOptions) {
    val success = options.success
    val fail = options.fail
    mediaStore.getMediaFiles(
        options.mediaType ?: "both",
        options.bucketId ?: "recent",
        options.page?.toInt() ?: 1,
        options.pageSize?.toInt() ?: 30,
        options.thumbnailSize?.toInt() ?: 0,
        {
            val files = UTSArray.fromNative(it)
            val media: UTSArray<MediaFile> = UTSArray()
            files.forEach { file ->
                media.push(MediaFile(
                    file.bucketId,
                    file.bucketName,
                    file.id,
                    file.name,
                    file.size,
                    file.date,
                    file.width,
                    file.height,
                    file.type,
                    file.path,
                    file.duration,
                    file.thumbnail
                ))
            }
            success?.invoke(media)
        },
        {
            fail?.invoke(MediaFailImpl(it))
        }
    )
}

@Throws(IOException::class)
fun getFrameAtTime(videoId: Number, time: Number?): String {
    // A null time becomes 0; both values narrow to Long, so fractional input is truncated. No frame
    // gives "".
    return mediaStore.getFrameAtTime(videoId.toLong(), time?.toLong() ?: 0) ?: ""
}

fun clearMediaCache(): Boolean {
    return mediaStore.clearMediaCache()
}
//endregion

//region 其他方法暴露
fun requestMediaPermissionByJs(callback: UTSCallback) {
    // The wrapper is cached in callback.fnJS on first use and reused on later calls, forwarding
    // the status to the JS callback.
    return requestMediaPermission(if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(status: Boolean): Unit {
            callback(status)
        }
        callback.fnJS
    } as (status: Boolean) -> Unit)
}

/**
 * Wraps the UTSCallback fields in typed lambdas; an absent callback makes its lambda do nothing.
 */
fun getMediaGroupsByJs(options: GetMediaGroupsOptionsJSONObject) {
    return getMediaGroups(GetMediaGroupsOptions(
        mediaType = options.mediaType,
        frameSize = options.frameSize,
        success = { media: UTSArray<MediaGroup> ->
            options.success?.invoke(media)
        },
        fail = { error: MediaFail ->
            options.fail?.invoke(error)
        }
    ))
}

/**
 * Fields pass through unconverted, so getMediaFiles still applies its defaults to absent ones.
 */
fun getMediaFilesByJs(options: GetMediaFilesOptionsJSONObject) {
    return getMediaFiles(GetMediaFilesOptions(
        mediaType = options.mediaType,
        bucketId = options.bucketId,
        page = options.page,
        pageSize = options.pageSize,
        thumbnailSize = options.thumbnailSize,
        success = { media: UTSArray<MediaFile> ->
            options.success?.invoke(media)
        },
        fail = { error: MediaFail ->
            options.fail?.invoke(error)
        }
    ))
}

@Throws(IOException::class)
fun getFrameAtTimeByJs(videoId: Number, time: Number?): String {
    return getFrameAtTime(videoId, time)
}

fun clearMediaCacheByJs(): Boolean {
    return clearMediaCache()
}
//endregion

/*
 * Lists the device's images and videos from the external media index, either grouped into albums
 * by bucket or as one page of a single bucket, newest first by DATE_ADDED. Both public queries
 * share buildSelectionAndArgs for filtering and run on a background coroutine scope, reporting
 * through success and fail callbacks; any exception becomes fail(9010001). Thumbnails and video
 * frames are written as JPEGs into a "media" folder under the app cache, one file per id and size
 * or time, and an existing file is reused as is. clearMediaCache empties that folder and recreates
 * it.
 */
package uts.sdk.modules.puxMedia

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore as AndroidMediaStore
import android.util.Size

import io.dcloud.uts.console

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * The constructor creates the cache folder, and success and fail callbacks are invoked on a
 * Dispatchers.Default worker thread, not on the caller's thread.
 */
class MediaStore(private val context: Context) {
	// 在这里直接初始化作用域
	private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + Job())
	private val contentResolver: ContentResolver = context.contentResolver
	private val cacheDir: File = File(context.cacheDir, "media")
	/**
	 * The Files table holds every media type, so the MEDIA_TYPE clause from buildSelectionAndArgs
	 * is what narrows it to images and videos.
	 */
	private val contentUri: Uri = AndroidMediaStore.Files.getContentUri("external")
	/**
	 * The video and image tables are used only to build per-type thumbnail URIs and to test
	 * whether an id is a video.
	 */
	private val videoUri: Uri = AndroidMediaStore.Video.Media.EXTERNAL_CONTENT_URI
	private val imageUri: Uri = AndroidMediaStore.Images.Media.EXTERNAL_CONTENT_URI


	init{
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
        console.log("[PuxMedia]:Init!")
	}

    /**
     * Returns a leading "recent" group plus one group per bucket, each with its file count and,
     * when frameSize > 0, a cover thumbnail taken from the newest file in that group.
     */
    fun getMediaGroups(
        mediaType: String,
        frameSize: Int,
        success: (List<MediaGroupKT>) -> Unit,
        fail: (Int) -> Unit
    ) {
        coroutineScope.launch {
			try {
			val groups : MutableMap<String, MediaGroupKT> = mutableMapOf()
			// Maps a group id to the file id used for its cover; only the first row seen for each
			// bucket writes here.
			val ids : MutableMap<String?, Long> = mutableMapOf()

			val projection = arrayOf(
				AndroidMediaStore.Files.FileColumns.BUCKET_ID,
				AndroidMediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
				AndroidMediaStore.Files.FileColumns._ID
			)

			// 过滤逻辑
			val (selection, selectionArgs) = buildSelectionAndArgs(mediaType)

			// 排序方式，按照最新的文件排列
			val cursor = contentResolver.query(
				contentUri,
				projection,
				selection,
				selectionArgs,
				AndroidMediaStore.Files.FileColumns.DATE_ADDED + " DESC"
			)

			cursor?.use {

				val bucketIdColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.BUCKET_ID)
				val bucketNameColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
				val fileIdColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns._ID)

				//先添加最近项目分组
				groups["recent"] = MediaGroupKT("recent", "最近项目")
				// mutableMapOf keeps insertion order, so "recent" stays first and buckets follow
				// in the order of their newest file. If the cursor is null, this block never runs
				// and the result is an empty list with no "recent" group.
				while (it.moveToNext()){
					val bucketId = if(it.isNull(bucketIdColumn))null else it.getString(bucketIdColumn)
					val bucketName = if(it.isNull(bucketNameColumn))null else it.getString(bucketNameColumn)
					// Rows that lack a bucket id or name belong to no group and are not counted in
					// "recent" either.
					if(bucketId == null || bucketName == null){
						continue
					}

					// Rows arrive newest first, so the first row of a bucket is its newest file
					// and becomes its cover; a null id is stored as 0L.
					if(!groups.containsKey(bucketId)){
						//记录这个文件，取缩略图
						val fileId = if(it.isNull(fileIdColumn)) null else it.getLong(fileIdColumn)
						ids[bucketId] = fileId ?: 0L
						// Set only once, by the first usable row, which makes the newest file
						// overall the cover of "recent".
						if(ids["recent"] == null) {
							ids["recent"] = fileId ?: 0L
						}
					}
					// 构建MediaGroup对象
					var count: Int = groups[bucketId]?.count ?: 0
					// Each row replaces the group with a copy carrying the new count, so a bucket
					// with three rows ends with count 3.
					count ++
					groups[bucketId] = groups.getOrDefault(bucketId,
						MediaGroupKT(
							id =  bucketId,
							name = bucketName,
							count = 0
					)).copy(count = count)

				}

				//设置最新Group的数量
				var allCount = 0
				// "recent" still has count 0 here, so the sum is just the bucket counts: buckets
				// of 4 and 6 give 10.
				groups.forEach{
					allCount += it.value.count
				}
				groups["recent"]!!.count = allCount

				// 现在 groups 包含了所有唯一的分组
			}

            // The map values are copied into a list, so the thumbnail mapping below builds new
            // groups and leaves the map unchanged.
            var result : List<MediaGroupKT> = groups.values.toMutableList()

                if(frameSize > 0){
                    // One async task per group loads its cover in parallel; awaitAll returns the
                    // groups in the same order. A group with no recorded id uses 0L.
                    result = result.map {group: MediaGroupKT ->
                        async {
                            val thumbId: Long = ids[group.id] ?: 0L
                            val thumb = getThumbnail(thumbId, frameSize)
                            group.copy(frame = thumb)
                        }
                    }.awaitAll()
                }
                // success runs inside the try, so an exception thrown by the callback itself is
                // also reported through fail.
                success(result)
			} catch (e: Exception) {
				// 处理异常，如记录日志或返回错误结果
				fail(9010001)
			}
		}
    }

	/**
	 * Returns one page of a bucket's files, newest first. page is 1-based, and bucketId "recent"
	 * applies no bucket filter.
	 */
	fun getMediaFiles(
		mediaType: String,
		bucketId: String,
		page: Int,
		pageSize: Int,
		thumbnailSize: Int,
		success: (List<MediaFileKT>) -> Unit,
		fail: (Int) -> Unit
	) {
		coroutineScope.launch {
			try {
			val projection = arrayOf(
				AndroidMediaStore.Files.FileColumns.BUCKET_ID,
				AndroidMediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
				AndroidMediaStore.Files.FileColumns._ID,
				AndroidMediaStore.Files.FileColumns.DISPLAY_NAME,
				AndroidMediaStore.Files.FileColumns.DATA,
				AndroidMediaStore.Files.FileColumns.MIME_TYPE,
				AndroidMediaStore.Files.FileColumns.SIZE,
				AndroidMediaStore.Files.FileColumns.DATE_ADDED,
				AndroidMediaStore.Files.FileColumns.WIDTH,
				AndroidMediaStore.Files.FileColumns.HEIGHT,
				AndroidMediaStore.Files.FileColumns.DURATION
			)


			// 过滤逻辑
			val (selection, selectionArgs) = buildSelectionAndArgs(mediaType, bucketId)

			// 排序方式，按照最新的文件排列
			val cursor = contentResolver.query(
				contentUri,
				projection,
				selection,
				selectionArgs,
				AndroidMediaStore.Files.FileColumns.DATE_ADDED + " DESC"
			)
			var files : List<MediaFileKT> = mutableListOf()
			cursor?.use {
                val bucketIdColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.BUCKET_ID)
                val bucketNameColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
				val fileIdColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns._ID)
                val displayNameColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.DISPLAY_NAME)
                val filePathColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.DATA)
                val mimeTypeColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.MIME_TYPE)
                val fileSizeColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.SIZE)
                val addedDateColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.DATE_ADDED)
				val widthColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.WIDTH)
				val heightColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.HEIGHT)
                val durationColumn = it.getColumnIndex(AndroidMediaStore.Files.FileColumns.DURATION)

				// The first row of the page is (page - 1) * pageSize, so page 3 with pageSize 20
				// starts at row 40. A position past the end leaves the cursor after the last row,
				// and the loop below then yields an empty page.
				if (!it.moveToPosition((page - 1) * pageSize)) {
					console.log("[PuxMedia]:No more!")
				}
                
                val pageFiles = mutableListOf<MediaFileKT>()
				var index = 0
				// Stops after pageSize rows or at the end of the cursor, whichever comes first.
				while (!it.isAfterLast && index < pageSize) {
					// Null columns fall back to "", 0 or 0L, so only duration can be null in the
					// result.
					val bucketId = if(it.isNull(bucketIdColumn)) "" else (it.getString(bucketIdColumn) ?: "")
					val bucketName = if(it.isNull(bucketNameColumn)) "" else (it.getString(bucketNameColumn) ?: "")
					val id = if(it.isNull(fileIdColumn)) 0L else it.getLong(fileIdColumn)
					val name = if(it.isNull(displayNameColumn)) "" else (it.getString(displayNameColumn) ?: "")
					val path = if(it.isNull(filePathColumn)) "" else (it.getString(filePathColumn) ?: "")
					val size = if(it.isNull(fileSizeColumn)) 0L else it.getLong(fileSizeColumn)
					val width = if(it.isNull(widthColumn)) 0 else it.getInt(widthColumn)
					val height = if(it.isNull(heightColumn)) 0 else it.getInt(heightColumn)
					val mimeType = if(it.isNull(mimeTypeColumn)) "" else (it.getString(mimeTypeColumn) ?: "")
					// DATE_ADDED is stored in seconds; multiplying by 1000 gives milliseconds, so
					// 1700000000 becomes 1700000000000.
					val addedDate = (if(it.isNull(addedDateColumn)) 0L else it.getLong(addedDateColumn)) * 1000
					// duration stays null when the row has no value for that column.
					val duration: Long? = if(it.isNull(durationColumn)) null else it.getLong(durationColumn)
					val mediaFile = MediaFileKT(
						bucketId = bucketId,
						bucketName = bucketName,
						id = id,
						name = name,
						size = size,
						date = addedDate,
						width = width,
						height = height,
						type = mimeType,
						path = path,
						duration = duration
					)
					pageFiles.add(mediaFile)
					it.moveToNext()
					index++
				}
				files = pageFiles
			}

				// 加载缩略图
				if(thumbnailSize > 0){
					// As with group covers, each file's thumbnail loads in its own async task and
					// awaitAll keeps the page order.
					files = files.map { file -> async {
						val thumb = getThumbnail(file.id, thumbnailSize)
						file.copy(thumbnail = thumb)
					} }.awaitAll()
				}
				success(files)
			} catch (e: Exception) {
				fail(9010001)
			}
		}
	}

	/**
	 * Any mediaType other than "video" or "image" selects both kinds. Values go in as "?"
	 * arguments rather than being spliced into the SQL. With the default bucketId "recent" no
	 * bucket clause is added, so getMediaGroups sees every bucket.
	 */
	private fun buildSelectionAndArgs(
		mediaType: String,
		bucketId: String = "recent",
	): Pair<String, Array<String>>{
        val mediaTypeIMAGE = AndroidMediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
		val mediaTypeVIDEO = AndroidMediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        var result: Pair<String, Array<String>>
		when (mediaType) {
			"video" -> {
				result = "${AndroidMediaStore.Files.FileColumns.MEDIA_TYPE} = ?" to
						arrayOf("$mediaTypeVIDEO")
			}
			"image" -> {
				result = "${AndroidMediaStore.Files.FileColumns.MEDIA_TYPE} = ?" to
						arrayOf("$mediaTypeIMAGE")
			}
			else -> {
				result = "${AndroidMediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)" to
						arrayOf("$mediaTypeIMAGE", "$mediaTypeVIDEO")
			}
		}


		// For example ("image", "123") yields "media_type = ? AND bucket_id = ?" with the image
		// type value and "123"; Array plus an element returns a new array.
		if(bucketId != "recent"){
			//具体分组查询时再添加过滤条件
			result = (result.first + " AND ${AndroidMediaStore.Files.FileColumns.BUCKET_ID} = ?") to
					(result.second + bucketId)
		}
        return result
	}

	/**
	 * Returns true when the folder is already missing; otherwise it returns whether the delete
	 * succeeded. The folder is then recreated so later cache writes have a directory to write
	 * into.
	 */
	fun clearMediaCache(): Boolean {
		if (!cacheDir.exists()) {
			return true // 如果目录不存在，视为清除成功
		}
		var deleted = false
		// Android API >= 30 可以使用更简洁的方法
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			deleted = cacheDir.deleteRecursively() // 递归删除目录
		} else {
			// 对于 API < 30，手动实现递归删除
			deleted = deleteDirectoryRecursively(cacheDir)
		}
		// 可选：由于删除操作可能失败，重新检查目录是否存在
		if (!cacheDir.exists()) {
			cacheDir.mkdirs() // 重新创建缓存目录
		}
    return deleted
	}

  /**
   * Stops at the first entry it cannot delete and returns false, leaving the rest in place; a null
   * listFiles result also returns false.
   */
  private fun deleteDirectoryRecursively(directory: File): Boolean {
    // 获取所有文件和子目录
    val files = directory.listFiles() ?: return false
    for (file in files) {
      when (file.isDirectory) {
        true -> {
          if (!deleteDirectoryRecursively(file)) {
            return false // 如果子目录删除失败，返回 false
          }
        }
        false -> {
          if (!file.delete()) {
            return false // 如果文件删除失败，返回 false
          }
        }
      }
    }
    // 当所有文件和子目录删除成功后，删除当前目录
    return directory.delete()
  }

	/**
	 * On Q and above this always returns null; below Q it returns the DATA column of the first
	 * row, or null when there is no row.
	 */
	private fun getVideoPathFromUri(contentResolver: ContentResolver, uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 及以上版本推荐使用 SAF 或内容 URI
            return null
        } else {
            // 早期版本可尝试查询实际路径
            contentResolver.query(uri, arrayOf(AndroidMediaStore.Video.Media.DATA), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(AndroidMediaStore.Video.Media.DATA))
                    }
                }
        }
        return null
    }

    /**
     * Returns the path of a JPEG holding the frame closest to timeMs, cached per video id and
     * time. Any exception is printed and gives null, and the retriever is released in every case.
     */
    @Throws(IOException::class)
    fun getFrameAtTime(videoId: Long, timeMs: Long = 0): String? {
        val uri = ContentUris.withAppendedId(AndroidMediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId)
        // One cached file per video id and time.
        val cachedFile = File(cacheDir, "frame_${videoId}_$timeMs.jpg")

        if (cachedFile.exists()) {
            return cachedFile.absolutePath
        }

        val retriever = MediaMetadataRetriever()
        try {
            // Q and above read the video through a file descriptor from the content URI; older
            // versions need a filesystem path, and a missing path returns null before a frame is
            // read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 使用 URI 直接读取视频，适用于 Android 10+
                contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    retriever.setDataSource(pfd.fileDescriptor)
                }
            } else {
                // 对于早期版本，可能需要从 MediaStore 获取文件路径
                val path = getVideoPathFromUri(contentResolver, uri)?: return null
                retriever.setDataSource(path)
            }

            // 将 timeMs 转换为微秒，并获取指定时间的帧
            val bitmap = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
            // When no frame is decoded, no file is written and the method falls through to return
            // null.
            if (bitmap != null) {
                // 将 Bitmap 保存到文件并返回文件路径
                FileOutputStream(cachedFile).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                }
                return cachedFile.absolutePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        return null
    }

    /**
     * A fileId found in the video table gets a video thumbnail, and every other id is treated as
     * an image. Below Q, a targetSize under 384 asks for MICRO_KIND and anything larger for
     * MINI_KIND, so 200 gives MICRO_KIND. Errors are logged and give null.
     */
    private fun loadThumbnail(fileId: Long, targetSize: Int): Bitmap? {
		val isVideo = isVideoType(fileId)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val thumbnailUri = ContentUris.withAppendedId(
				if (isVideo) videoUri else imageUri,
				fileId
			)

			try {
				// The requested size is square, targetSize by targetSize.
				return contentResolver.loadThumbnail(thumbnailUri, Size(targetSize, targetSize), null)
			} catch (e: FileNotFoundException) {
				console.log("ThumbnailError", "File not found for URI: $thumbnailUri", e)
			} catch (e: Exception) {
				console.log("ThumbnailError", "Unexpected error loading thumbnail", e)
			}
			return null
		}
		if (isVideo) {
			try {
				return AndroidMediaStore.Video.Thumbnails.getThumbnail(
					contentResolver,
					fileId,
					if (targetSize < 384) AndroidMediaStore.Images.Thumbnails.MICRO_KIND else AndroidMediaStore.Images.Thumbnails.MINI_KIND,
					null
				)
			} catch (e: Exception) {
				console.log("ThumbnailError", "Failed to get video thumbnail", e)
				return null
			}
		}
		// For images
		try {
			return AndroidMediaStore.Images.Thumbnails.getThumbnail(
				contentResolver,
				fileId,
				if (targetSize < 384) AndroidMediaStore.Images.Thumbnails.MICRO_KIND else AndroidMediaStore.Images.Thumbnails.MINI_KIND,
				null
			)
		} catch (e: Exception) {
			console.log("ThumbnailError", "Failed to get image thumbnail", e)
			return null
		}
	}

	/**
	 * True only when the id has a row in the video table; a null cursor counts as false.
	 */
	private fun isVideoType(fileId: Long): Boolean {
		return context.contentResolver.query(
			videoUri,
			arrayOf(AndroidMediaStore.Video.Media.MIME_TYPE),
			"${AndroidMediaStore.Video.Media._ID} = ?",
			arrayOf(fileId.toString()),
			null
		)?.use { it.moveToFirst() } ?: false
	}

	/**
	 * Returns the path of a cached JPEG for this id and size, or null when no thumbnail can be
	 * loaded or written.
	 */
	internal fun getThumbnail(fileId: Long, targetSize: Int): String? {
		// One cached file per file id and size, so a group cover and a list thumbnail don't mix.
		val cachedFile = File(cacheDir, "thumbnail_${fileId}_$targetSize.jpg")
		val cachedPath = cachedFile.absolutePath

		// An existing file is returned without being decoded or checked again.
		if (cachedFile.exists()) {
			return cachedPath
		}

		// When loadThumbnail returns null, no cache file is created, so a later call tries to load
		// the thumbnail again.
		val bitmap = loadThumbnail(fileId, targetSize)?: return null

		return try {
			FileOutputStream(cachedFile).use { out ->
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) // 0 - 100
				out.flush()
			}
			cachedPath
		} catch (e: IOException) {
			e.printStackTrace()
			null
		}
	}
}

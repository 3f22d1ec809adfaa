// Stand-in for the device's media store (Android's MediaProvider, a device service that nothing
// answers under Robolectric): a ContentProvider for authority "media" on one SQLite table. Media
// gets onto it by insert, as a camera app or a scanner adds it on a device.
package device.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The table lives only in memory, so each provider instance starts with no rows; Android's
        // media store keeps its database on the device.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INTEGER, bucket_display_name TEXT, " +
                "_display_name TEXT, _data TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, width INTEGER, " +
                "height INTEGER, duration INTEGER, media_type INTEGER)"
        )
        return true
    }

    /** The media_type of the images or video collection that uri names; null for all files. */
    private fun mediaType(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
        "images" -> FileColumns.MEDIA_TYPE_IMAGE
        "video" -> FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        mediaType(uri)?.let { conditions += "media_type = ?"; args += "$it" }
        uri.lastPathSegment?.toLongOrNull()?.let { conditions += "_id = ?"; args += "$it" }
        selection?.let { conditions += "($it)" }
        selectionArgs?.let { args += it }
        val where = conditions.joinToString(" AND ").ifEmpty { null }
        return db.query("files", projection, where, args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        mediaType(uri)?.let { row.put("media_type", it) }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
    }

    private fun column(uri: Uri, name: String): String? =
        query(uri, arrayOf(name), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, "_data") ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** An image asked of a video (its thumbnail) is its first frame as a JPEG; else the file itself. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        // opts is never read, so a video's thumbnail is its full-size first frame; Android's media
        // store uses the size that opts asks for.
        if (!mimeTypeFilter.startsWith("image/") || getType(uri)?.startsWith("video/") != true) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        }
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(column(uri, "_data"))
            retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        } ?: throw FileNotFoundException("No frame for $uri")
        val file = File.createTempFile("frame", ".jpg", context!!.cacheDir)
        FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        file.delete()
        return AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * Update and delete change no row and return 0, where Android's media store changes the rows
     * they match.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}

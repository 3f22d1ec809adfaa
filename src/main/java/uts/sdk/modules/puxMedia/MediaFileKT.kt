/*
 * Plain Kotlin data class holding one media file's metadata; duration and thumbnail default to
 * null when omitted.
 */
package uts.sdk.modules.puxMedia

data class MediaFileKT(
    val bucketId: String,
    val bucketName: String,
    val id: Long,
    val name: String,
    val size: Long,
    val date: Long,
    val width: Int,
    val height: Int,
    val type: String,
    val path: String,
    val duration: Long? = null,
    val thumbnail: String? = null
)

/*
 * Media group with a mutable count starting at zero; files defaults to an empty mutable list.
 */
package uts.sdk.modules.puxMedia

data class MediaGroupKT(
    val id: String,
    val name: String,
    var count: Int = 0,
    val frame: String? = null,
    val files: MutableList<MediaFileKT>? = mutableListOf()
)

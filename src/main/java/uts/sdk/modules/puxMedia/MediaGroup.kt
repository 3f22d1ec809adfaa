/*
 * UTSObject-based media group; id, name and count carry @JsonNotNull, while frame and files
 * default to null.
 */
package uts.sdk.modules.puxMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MediaGroup(
    @JsonNotNull
    open var id: String,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var count: Number,
    open var frame: String? = null,
    open var files: UTSArray<MediaFile>? = null
) : UTSObject() {
}

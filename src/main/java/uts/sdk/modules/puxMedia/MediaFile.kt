/*
 * Holds one media entry returned by getMediaFiles; every field except duration and thumbnail is
 * required and marked JsonNotNull, while those two default to null.
 */
package uts.sdk.modules.puxMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MediaFile(
	@JsonNotNull
    open var bucketId: String,
    @JsonNotNull
    open var bucketName: String,
    @JsonNotNull
    open var id: Number,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var date: Number,
    @JsonNotNull
    open var width: Number,
    @JsonNotNull
    open var height: Number,
    @JsonNotNull
    open var type: String,
    @JsonNotNull
    open var path: String,
    open var duration: Number? = null,
    open var thumbnail: String? = null
) : UTSObject()

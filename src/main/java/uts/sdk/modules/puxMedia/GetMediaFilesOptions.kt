/*
 * Typed options for getMediaFiles: filter and paging fields, all nullable so defaults apply, plus
 * success and fail callbacks receiving MediaFile arrays or a MediaFail.
 */
package uts.sdk.modules.puxMedia

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GetMediaFilesOptions (
	open var mediaType: String? = null,
	open var bucketId: String? = null,
	open var page: Number? = null,
	open var pageSize: Number? = null,
	open var thumbnailSize: Number? = null,
	open var success: ((media: UTSArray<MediaFile>) -> Unit)? = null,
	open var fail: ((error: MediaFail) -> Unit)? = null
) : UTSObject()

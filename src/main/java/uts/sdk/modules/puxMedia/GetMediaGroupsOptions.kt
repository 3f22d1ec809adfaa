/*
 * Typed options for getMediaGroups: nullable mediaType and frameSize, plus callbacks receiving
 * MediaGroup arrays or a MediaFail.
 */
package uts.sdk.modules.puxMedia

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GetMediaGroupsOptions (
    open var mediaType: String? = null,
    open var frameSize: Number? = null,
    open var success: ((media: UTSArray<MediaGroup>) -> Unit)? = null,
    open var fail: ((error: MediaFail) -> Unit)? = null
) : UTSObject()

/*
 * Builds a module error from a code, with the pux-media subject and its MediaErrors message, e.g.
 * 9010002 gives "No permission!".
 */
package uts.sdk.modules.puxMedia

import io.dcloud.uniapp.UniError

open class MediaFailImpl(errCode: Number) : UniError(), MediaFail {
    init {
        errSubject = UniErrorSubject;
        this.errCode = errCode;
        errMsg = MediaErrors.get(errCode) ?: "";
    }
}

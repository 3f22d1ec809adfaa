/*
 * Error type given to fail callbacks, requiring a mutable numeric errCode.
 */
package uts.sdk.modules.puxMedia

import io.dcloud.uniapp.IUniError

interface MediaFail : IUniError {
	override var errCode: Number;
}

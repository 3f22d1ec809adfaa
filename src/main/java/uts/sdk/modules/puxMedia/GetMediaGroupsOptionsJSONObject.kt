package uts.sdk.modules.puxMedia

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 获取相册列表的参数
 */
open class GetMediaGroupsOptionsJSONObject : UTSJSONObject() {
    /**
     * 媒体类型：'image' | 'video' | 'both'
     */
    open var mediaType: String? = null
    /**
     * 缩略图尺寸，默认为 0
     */
    open var frameSize: Number? = null
    /**
     * 成功回调，返回相册列表
     */
    open var success: UTSCallback? = null
    /**
     * 失败回调，返回错误信息
     */
    open var fail: UTSCallback? = null
}

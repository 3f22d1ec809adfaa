package uts.sdk.modules.puxMedia

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 获取媒体文件的参数
 */
open class GetMediaFilesOptionsJSONObject : UTSJSONObject() {
    /**
     * 媒体类型：'image' | 'video' | 'both'
     */
    open var mediaType: String? = null
    /**
     * 相册ID
     */
    open var bucketId: String? = null
    /**
     * 页码，从 1 开始
     */
    open var page: Number? = null
    /**
     * 每页大小
     */
    open var pageSize: Number? = null
    /**
     * 缩略图大小，默认为 0
     */
    open var thumbnailSize: Number? = null
    /**
     * 成功回调，返回媒体文件数组
     */
    open var success: UTSCallback? = null
    /**
     * 失败回调，返回错误信息
     */
    open var fail: UTSCallback? = null
}

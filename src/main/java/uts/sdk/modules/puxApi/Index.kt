/*
 * Returns an image's rotation for a path by delegating to getImageRotationKT; the ByJs function
 * forwards to the same call.
 */
package uts.sdk.modules.puxApi

import android.content.Context
import io.dcloud.uts.UTSAndroid

val context: Context = UTSAndroid.getAppContext()!!;

/**
 * 获取图片的方向
 * @param path 图片的路径
 * @returns 返回图片的方向
 */
fun getImageRotation(path: String): Number {
	return getImageRotationKT(path);
}
fun getImageRotationByJs(path: String): Number {
	return getImageRotation(path);
}

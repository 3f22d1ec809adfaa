// Stand-in for the uni-app x runtime SDK (io.dcloud.uts), which no registry serves: only the
// members that the plug-in calls. The host (the runtime, or here the example and tests) sets the
// context and activity before a module first loads.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    /**
     * Both stay null until setHost is called; the runtime sets its own when the app starts.
     */
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    fun setHost(context: Context, activity: Activity) {
        appContext = context
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Stands for the runtime's permission dialog: the user's answer is what Android then reports,
     * granted when every permission is granted, else denied.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        denied: (Boolean, UTSArray<String>) -> Unit
    ) {
        if (checkSystemPermissionGranted(activity, permissions)) granted(true, permissions) else denied(false, permissions)
    }
}

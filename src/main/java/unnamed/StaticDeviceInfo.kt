/*
 * Gives device facts fixed for the app's run: disk size, total RAM and CPU model are each read
 * lazily, once, on first access, while ids, tag and bundle name come from the constructor or
 * context.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Device facts that do not change while the app runs.
 */
class StaticDeviceInfo(
    private val context: Context,
    private val deviceId: String,
    private val gameId: String?,
    deviceTag: String
) {

    val totalDiskSpace = lazy { context.filesDir.totalSpace }

    val totalRam = lazy {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        memoryInfo.totalMem
    }

    val cpuModel = lazy { Build.SOC_MODEL }

    val deviceTag = lazyOf(deviceTag)

    fun getDeviceId(): String = deviceId

    fun getBundleId(): String = context.packageName

    fun getGameId(): String? = gameId
}

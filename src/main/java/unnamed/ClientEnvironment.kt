package unnamed

import android.content.Context

/**
 * What the device tells, read through the context, and what only the caller knows.
 */
class ClientEnvironment(
    context: Context,
    deviceId: String,
    gameId: String?,
    deviceTag: String,
    val customId: String?,
    private val signal: String?
) {

    val staticInfo = StaticDeviceInfo(context, deviceId, gameId, deviceTag)

    val dynamicInfo = DynamicDeviceInfo(context)

    fun getSignal(): String? = signal
}

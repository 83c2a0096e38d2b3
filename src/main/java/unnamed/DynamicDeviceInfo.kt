package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.telephony.TelephonyManager

/**
 * Device facts read anew on every call.
 */
class DynamicDeviceInfo(private val context: Context) {

    enum class ConnectionType { NONE, WIFI, CELLULAR }

    fun getTelephonyManager(): TelephonyManager? = context.getSystemService(TelephonyManager::class.java)

    /**
     * The charge as a fraction of full, or -1 when the battery gives none.
     */
    fun getBatteryLevel(): Double {
        val battery = batteryIntent() ?: return -1.0
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toDouble() /
            battery.getIntExtra(BatteryManager.EXTRA_SCALE, 1)
    }

    fun getBatteryStatus(): Int = batteryIntent()?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

    fun getConnectionType(): ConnectionType {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> ConnectionType.WIFI
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> ConnectionType.CELLULAR
            else -> ConnectionType.NONE
        }
    }

    // The battery state comes as a sticky broadcast; registering no receiver just reads it.
    private fun batteryIntent(): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
}

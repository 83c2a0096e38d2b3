package unnamed

import com.valmeren.americansniper3d.BuildConfig

/**
 * Gives the test mode flag, which follows the build type.
 */
class LazyInitializer(id: Int) : () -> Boolean {

    override fun invoke(): Boolean = BuildConfig.DEBUG
}

package unnamed

import com.valmeren.americansniper3d.BuildConfig

/**
 * Gives the test mode flag, which follows the build type.
 */
class LazyInitializer(id: Int) : () -> Any {

    override fun invoke(): Any = BuildConfig.DEBUG
}

/*
 * Bundles a cache folder, a coroutine dispatcher and a fixed on/off flag read through its
 * settings.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher

class CachedItemsSource(enabled: Boolean, val dispatcher: CoroutineDispatcher, val cacheDir: File) {

    val settings = Settings(enabled)

    class Settings(private val enabled: Boolean) {

        fun isEnabled(): Boolean = enabled
    }
}

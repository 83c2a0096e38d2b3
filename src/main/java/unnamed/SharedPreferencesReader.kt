/*
 * Reads a private preference string; null with no app context or key.
 */
package unnamed

import android.content.Context

object SharedPreferencesReader {

    fun getString(file: String, key: String): String? =
        AppContext.context?.getSharedPreferences(file, Context.MODE_PRIVATE)?.getString(key, null)
}

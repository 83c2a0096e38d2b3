package unnamed

import android.content.Context

object AppContext {

    /**
     * The application context, null until the app sets it.
     */
    var context: Context? = null
}

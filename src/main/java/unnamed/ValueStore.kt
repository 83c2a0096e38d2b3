package unnamed

import org.json.JSONObject

/**
 * Values kept in a JSON object, or none when nothing is stored.
 */
class ValueStore(private val data: JSONObject?) {

    fun get(key: String): Any? = data?.opt(key)

    fun read(key: String): String? = get(key) as? String

    fun getData(): JSONObject? = data
}

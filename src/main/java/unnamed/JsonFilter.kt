package unnamed

import org.json.JSONObject

class JsonFilter(id: Int, private val data: JSONObject) {

    /**
     * A copy holding only those of the keys that the data holds.
     */
    fun filter(keys: List<String>): JSONObject = JSONObject(data, keys.toTypedArray())
}

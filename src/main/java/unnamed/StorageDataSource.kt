package unnamed

/**
 * The stored JSON data and the keys of it that a request may carry.
 */
class StorageDataSource(jsonStorage: ValueStore, keys: List<String>) {

    val storage = Storage(jsonStorage, KeySource(keys))

    class Storage(val jsonStorage: ValueStore, val keySource: KeySource)

    class KeySource(private val keys: List<String>) {

        fun getKeys(): List<String> = keys
    }
}

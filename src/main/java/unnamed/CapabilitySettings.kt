/*
 * Pairs a value store and key with per-name string overrides.
 */
package unnamed

class CapabilitySettings(val store: ValueStore, val key: String, private val overrides: Map<String, String>) {

    fun getOverride(name: String): String? = overrides[name]
}

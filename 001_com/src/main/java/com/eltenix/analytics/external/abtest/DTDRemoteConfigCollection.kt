/*
 * Read-only Map over a backing map whose reference is replaced on every change instead of being
 * edited. The SDK writes through the internal set and reset, while callers only read. Because each
 * write builds a new map, key, value and entry sets returned earlier keep showing the older
 * contents.
 */
package com.eltenix.analytics.external.abtest

class DTDRemoteConfigCollection : Map<String, DTDRemoteConfigValue> {

    private var backingMap: Map<String, DTDRemoteConfigValue> = mapOf()

    internal fun reset() {
        backingMap = mapOf()
    }

    fun hasKey(key: String): Boolean = backingMap.containsKey(key)

    internal operator fun set(key: String, value: DTDRemoteConfigValue) {
        // Copying into a new mutable map and swapping the reference leaves the previous map
        // untouched.
        backingMap = backingMap.toMutableMap().apply {
            put(key, value)
        }
    }

    override val entries: Set<Map.Entry<String, DTDRemoteConfigValue>> get() = backingMap.entries

    override val keys: Set<String> get() = backingMap.keys

    override val size: Int
        get() = backingMap.size

    override val values: Collection<DTDRemoteConfigValue> get() = backingMap.values

    override fun isEmpty(): Boolean {
        return backingMap.isEmpty()
    }

    /**
     * Never returns null: a missing key yields a new, unstored value of "" with Empty source, so
     * only hasKey or containsKey show whether the key exists.
     */
    override operator fun get(key: String) = backingMap[key] ?: DTDRemoteConfigValue("", DTDRemoteConfigSource.Empty)

    override fun containsValue(value: DTDRemoteConfigValue): Boolean =
            backingMap.containsValue(value)

    override fun containsKey(key: String): Boolean =
            backingMap.containsKey(key)
}

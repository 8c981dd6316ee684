package kd.bos.olapServer.computingEngine

/**
 * A key with a value that can be replaced, so one entry can be reused row after row.
 */
class KeyValueEntry<K, V>(override val key: K, value: V) : MutableMap.MutableEntry<K, V> {
    private var _value: V = value

    override val value: V
        get() = _value

    override fun setValue(newValue: V): V {
        val old = _value
        _value = newValue
        return old
    }
}

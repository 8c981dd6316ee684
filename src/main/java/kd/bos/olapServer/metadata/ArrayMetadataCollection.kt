package kd.bos.olapServer.metadata

import java.util.TreeMap

/**
 * Read-only list of metadata items, found by position or by name (case-insensitive; aliases of an
 * IAliasedItem count as names).
 */
abstract class ArrayMetadataCollection<T : IMetadataItem>(private val elements: Array<T>) : Iterable<T> {

    // Lazy, so getParentName can use fields of the subclass.
    private val _nameMap by lazy {
        val map = TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER)
        for (item in elements) {
            require(map.put(item.name, item) == null) { "${getParentName()}: duplicate name ${item.name}" }
            if (item is IAliasedItem) {
                for (alias in item.aliases) {
                    map.putIfAbsent(alias, item)
                }
            }
        }
        map
    }

    /**
     * Names the owner in messages, e.g. "Cube[Sales]".
     */
    abstract fun getParentName(): String

    val count: Int
        get() = elements.size

    operator fun get(index: Int): T = elements[index]

    operator fun get(name: String): T =
        tryGet(name) ?: throw NoSuchElementException("${getParentName()} has no item named $name")

    fun tryGet(name: String): T? = _nameMap[name]

    fun contains(name: String): Boolean = _nameMap.containsKey(name)

    override fun iterator(): Iterator<T> = elements.iterator()
}

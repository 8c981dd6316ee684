package kd.bos.olapServer.storages.pools

import java.util.IdentityHashMap

/**
 * Shares one object per key among its users. get hands out the pooled entry and release gives it
 * back; an object no one uses is closed by gc once it has been idle for resourceTimeout seconds,
 * and by removeAll. Values that are AutoCloseable are closed with their entry.
 */
abstract class ObjectPool<K, V, E : Any> {
    companion object {
        /**
         * Seconds an unused pooled object is kept.
         */
        @JvmStatic
        var resourceTimeout: Long = 50L
    }

    private class Item<K, V, E>(val key: K, val value: V, val entry: E, val version: Long) {
        var useCount = 0
        var lastUsedNanoTime = System.nanoTime()
    }

    /**
     * The object now handed out for each key.
     */
    private val _items = HashMap<K, Item<K, V, E>>()

    /**
     * Entries handed out and not all given back, including ones no longer in _items.
     */
    private val _usedItems = IdentityHashMap<E, Item<K, V, E>>()

    /**
     * Version the pooled objects must have to be handed out; an object of another version is
     * stale.
     */
    protected open fun getChangeVersion(): Long = 0L

    protected abstract fun createValue(key: K): V

    protected abstract fun createEntry(key: K, value: V, changeVersion: Long): E

    /**
     * The entry of key, created when the pool has none of the current version. Give it back with
     * release.
     */
    open fun get(key: K): E {
        // Read before the value is built, so a change made meanwhile makes the new item stale.
        val version = getChangeVersion()
        synchronized(this) {
            val item = _items[key]
            if (item != null && item.version == version) return use(item)
        }
        val value = createValue(key)
        val newItem = Item(key, value, createEntry(key, value, version), version)
        synchronized(this) {
            val item = _items[key]
            if (item != null && item.version == version) {
                // Another thread pooled the same version first: its object is used.
                closeValue(value)
                return use(item)
            }
            _items[key] = newItem
            if (item != null && item.useCount == 0) closeValue(item.value)
            return use(newItem)
        }
    }

    private fun use(item: Item<K, V, E>): E {
        item.useCount++
        _usedItems[item.entry] = item
        return item.entry
    }

    /**
     * Gives back an entry from get. A stale entry's object is closed once no one uses it.
     */
    fun release(entry: E) {
        synchronized(this) {
            val item = _usedItems[entry] ?: return
            item.lastUsedNanoTime = System.nanoTime()
            if (--item.useCount > 0) return
            _usedItems.remove(entry)
            if (_items[item.key] !== item) closeValue(item.value)
        }
    }

    /**
     * Closes the unused objects that are stale or idle for longer than resourceTimeout.
     */
    fun gc() {
        val version = getChangeVersion()
        val idleNanos = resourceTimeout * 1_000_000_000L
        val now = System.nanoTime()
        synchronized(this) {
            val iterator = _items.values.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.useCount == 0 && (item.version != version || now - item.lastUsedNanoTime > idleNanos)) {
                    iterator.remove()
                    closeValue(item.value)
                }
            }
        }
    }

    /**
     * Empties the pool: unused objects are closed now, used ones when they are released.
     */
    fun removeAll() {
        synchronized(this) {
            for (item in _items.values) {
                if (item.useCount == 0) closeValue(item.value)
            }
            _items.clear()
        }
    }

    private fun closeValue(value: V) {
        (value as? AutoCloseable)?.close()
    }
}

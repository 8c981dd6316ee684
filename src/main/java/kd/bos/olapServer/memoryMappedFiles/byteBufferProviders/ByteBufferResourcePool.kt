package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * Temporary resources in native memory, named by path. A path keeps its data until it is
 * deleted; a deleted item is reset and reused when its path is created again (so for the same
 * head size), and freed by gc once it has been idle for ReleaseDelay.
 */
class ByteBufferResourcePool : IByteBufferProvider, Closeable {
    companion object {
        /**
         * How many garbage collections in a row may be skipped while resources are busy.
         */
        const val maxSkipCount = 6

        private const val ReleaseDelay = 60_000L
    }

    private val _items = HashMap<String, ResourceCacheItem>()
    private val _freeItems = HashMap<String, ResourceCacheItem>()

    override fun getOrCreate(path: String, isReadOnly: Boolean): IByteBufferResource {
        synchronized(this) {
            var item = _items[path]
            if (item == null) {
                item = _freeItems.remove(path)?.apply { resetBeforeReuse() } ?: ResourceCacheItem(MappedMemory(false))
                _items[path] = item
            }
            return ByteBufferResource(item)
        }
    }

    override fun exist(path: String): Boolean {
        synchronized(this) {
            return _items.containsKey(path)
        }
    }

    override fun delete(path: String) {
        synchronized(this) {
            _items.remove(path)?.let {
                it.releaseTime = System.currentTimeMillis() + ReleaseDelay
                _freeItems[path] = it
            }
        }
    }

    /**
     * Frees the deleted items that stayed unused past their release time.
     */
    fun gc() {
        val expired: List<ResourceCacheItem>
        synchronized(this) {
            val now = System.currentTimeMillis()
            expired = _freeItems.values.filter { it.releaseTime <= now }
            _freeItems.values.removeAll(expired)
        }
        expired.forEach { it.closeAndDelete() }
    }

    override fun close() {
        val all: List<ResourceCacheItem>
        synchronized(this) {
            all = _items.values + _freeItems.values
            _items.clear()
            _freeItems.clear()
        }
        all.forEach { it.closeAndDelete() }
    }
}

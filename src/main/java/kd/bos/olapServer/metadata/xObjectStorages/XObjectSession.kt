package kd.bos.olapServer.metadata.xObjectStorages

/**
 * The objects read from (or to be written to) one XObjectStorage; save writes them all.
 */
class XObjectSession internal constructor(private val storage: XObjectStorage) {
    private val _objects = LinkedHashMap<String, XObject>()

    /**
     * A new object takes the next id after the largest one in the session.
     */
    fun getOrCreateObject(key: String): XObject {
        return _objects[key] ?: XObject((_objects.values.maxOfOrNull { it.id } ?: 0) + 1, key).also {
            addObjectOnOpen(it)
        }
    }

    /**
     * Puts the object into this session, replacing one with the same key.
     */
    fun addObjectOnOpen(x: XObject) {
        x.session = this
        _objects[x.key] = x
    }

    fun save() {
        storage.writeAll(_objects.values)
    }

    companion object {
        fun loadAll(storage: XObjectStorage): XObjectSession {
            val session = storage.createSession()
            storage.readAll().forEach { session.addObjectOnOpen(it) }
            return session
        }
    }
}

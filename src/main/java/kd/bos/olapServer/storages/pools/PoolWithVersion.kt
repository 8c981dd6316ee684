package kd.bos.olapServer.storages.pools

/**
 * An object pool whose objects are built from a cube's rows: each is tied to the change version
 * it was built at, and a newer version makes it stale.
 */
abstract class PoolWithVersion<K, V, E : Any> : ObjectPool<K, V, E>() {
    abstract override fun getChangeVersion(): Long
}

package kd.bos.olapServer.collections

interface IAddEntryFunction<K> {
    /**
     * Stores the entry of key with its hash and chain link, and returns its index.
     */
    fun invoke(key: K, hashcode: Int, next: Int): Int
}

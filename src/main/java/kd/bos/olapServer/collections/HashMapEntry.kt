package kd.bos.olapServer.collections

/**
 * An entry of a chained hash map: its key hash and the index + 1 of the next entry in its bucket
 * (0 ends the chain).
 */
open class HashMapEntry(val hashCode: Int, val next: Int)

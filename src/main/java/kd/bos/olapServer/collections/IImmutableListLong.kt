/*
 * Read-only longs by index, from 0 until count.
 */
package kd.bos.olapServer.collections

interface IImmutableListLong {
    operator fun get(index: Int): Long

    val count: Int
}

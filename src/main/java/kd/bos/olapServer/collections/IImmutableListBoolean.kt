/*
 * Read-only booleans by index, from 0 until count.
 */
package kd.bos.olapServer.collections

interface IImmutableListBoolean {
    operator fun get(index: Int): Boolean

    val count: Int
}

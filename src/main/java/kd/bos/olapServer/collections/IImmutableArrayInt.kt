/*
 * Read-only ints by index, from 0 until length.
 */
package kd.bos.olapServer.collections

interface IImmutableArrayInt {
    operator fun get(index: Int): Int

    val length: Int
}

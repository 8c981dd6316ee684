/*
 * Read-only items by index, from 0 until count; covariant in T.
 */
package kd.bos.olapServer.collections

interface IImmutableList<out T> {
    operator fun get(index: Int): T

    val count: Int
}

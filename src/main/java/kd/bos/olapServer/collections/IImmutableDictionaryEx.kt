/*
 * A read-only dictionary view that exposes only its entry count.
 */
package kd.bos.olapServer.collections

interface IImmutableDictionaryEx<K, E> {
    val count: Int
}

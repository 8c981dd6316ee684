/*
 * A list that can also replace items in place by index.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetList<T> : IMutableList<T> {
    operator fun set(index: Int, value: T)
}

/*
 * Int list that adds indexed assignment to appending.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetListInt : IMutableListInt {
    operator fun set(index: Int, value: Int)
}

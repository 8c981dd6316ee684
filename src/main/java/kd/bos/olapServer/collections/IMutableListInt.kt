/*
 * Int list that adds appending, and add returns an Int.
 */
package kd.bos.olapServer.collections

interface IMutableListInt :IImmutableListInt {
    fun add(value:Int): Int
}

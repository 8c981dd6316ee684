/*
 * Strategy passed to getOrAdd; canAdd defaults to true, and implementers override it to return
 * false.
 */
package kd.bos.olapServer.collections

interface IGetOrAddStrategy {
    fun canAdd() = true
}

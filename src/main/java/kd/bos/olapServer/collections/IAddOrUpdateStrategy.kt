/*
 * Strategy passed to addOrUpdate, giving the stored and incoming value to modifiedValue;
 * getSupportModifiedValue defaults to false.
 */
package kd.bos.olapServer.collections

interface IAddOrUpdateStrategy<E> : IGetOrAddStrategy {
    fun modifiedValue(current: E, newValue: E): E
    fun getSupportModifiedValue() = false
}

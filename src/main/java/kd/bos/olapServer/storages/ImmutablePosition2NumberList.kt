/*
 * Wraps a list of fixed numbers so that reads return member positions instead: each value from
 * realList is translated through map.getPositionByFixedNumber. Closing and cloning pass through to
 * both the wrapped list and the map.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException

internal open class ImmutablePosition2NumberList(realList: IImmutableListInt, map: IImmutableFixedNumberMap) :
    IImmutableListInt,
    Closeable, ICloneable<ImmutablePosition2NumberList> {
    private val realList: IImmutableListInt
    private val map: IImmutableFixedNumberMap

    init {
        this.realList = realList
        this.map = map
    }

    final override fun get(index: Int): Int {
        return map.getPositionByFixedNumber(realList[index])
    }

    override fun batchGet(start: Int, end: Int, result: IntArray) {
        this.realList.batchGet(start, end, result);
        // Fills result from realList first, then rewrites slots 0 through end - start in place,
        // turning each fixed number into its position.
        for (i in 0..(end - start)) {
            result[i] = this.map.getPositionByFixedNumber(result[i])
        }
    }

    override val count: Int
        get() {
            return realList.count
        }

    override fun toString(): String {
        return realList.toString();
    }

    override fun close() {
        if (this.realList is Closeable) {
            this.realList.close()
        }
        if (this.map is Closeable) {
            this.map.close()
        }
    }


    /**
     * Cloning needs both parts to be ICloneable and their clones to keep their interface types;
     * otherwise NotSupportedException is thrown and no copy is returned.
     */
    override fun clone(): ImmutablePosition2NumberList {
        if (this.realList !is ICloneable<*>) {
            throw NotSupportedException("${this.realList} not support ICloneable.")
        }
        val newRealList = this.realList.clone() as? IImmutableListInt
            ?: throw NotSupportedException("${this.realList} clone() not override.")
        if (this.map !is ICloneable<*>) {
            throw NotSupportedException("${this.map} not support ICloneable.")
        }
        val newMap = this.map.clone() as? IImmutableFixedNumberMap
            ?: throw NotSupportedException("${this.map} clone() not override.")
        return ImmutablePosition2NumberList(newRealList, newMap)
    }
}

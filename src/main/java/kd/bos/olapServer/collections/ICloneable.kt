package kd.bos.olapServer.collections

interface ICloneable<T> {
    /**
     * A view that later changes of this object do not disturb; may be this when nothing changed.
     */
    fun clone(): T
}

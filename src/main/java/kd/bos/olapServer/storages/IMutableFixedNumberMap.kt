package kd.bos.olapServer.storages

/**
 * A fixed number map that gives members their numbers as rows use them.
 */
interface IMutableFixedNumberMap : IImmutableFixedNumberMap {
    /**
     * The fixed number of the member at position, assigned now when it has none.
     */
    fun getOrCreateFixedNumber(position: Int): Int
}

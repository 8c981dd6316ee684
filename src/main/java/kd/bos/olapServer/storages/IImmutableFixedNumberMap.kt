package kd.bos.olapServer.storages

/**
 * Maps the fixed numbers stored in a dimension's key column to member positions and back. A
 * fixed number stays with its member when positions change.
 */
interface IImmutableFixedNumberMap {
    /**
     * The member position of fixedNumber, -1 when its member no longer exists.
     */
    fun getPositionByFixedNumber(fixedNumber: Int): Int

    /**
     * The fixed number of the member at position, -1 when it has none.
     */
    fun tryGetFixedNumberByPosition(position: Int): Int
}

/*
 * Checks that RowIndexUtil packs a partition position and a row number into one Long and unpacks
 * both unchanged. Position 2 and row 5 give 0x200000005, and the largest position and row tested
 * also round-trip.
 */
package kd.bos.olapServer.storages

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RowIndexUtilTest {
    @Test
    fun partitionPositionAndRowIndexRoundTrip() {
        val rowIndex = RowIndexUtil.getRowIndex(2, 5)
        assertEquals(0x200000005L, rowIndex)
        assertEquals(2, RowIndexUtil.getPartitionPosition(rowIndex))
        assertEquals(5, RowIndexUtil.getPartitionRowIndex(rowIndex))
        val last = RowIndexUtil.getRowIndex(0xFFFFFF, Int.MAX_VALUE)
        assertEquals(0xFFFFFF, RowIndexUtil.getPartitionPosition(last))
        assertEquals(Int.MAX_VALUE, RowIndexUtil.getPartitionRowIndex(last))
    }
}

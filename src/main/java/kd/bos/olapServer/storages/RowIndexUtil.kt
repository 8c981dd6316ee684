package kd.bos.olapServer.storages

object RowIndexUtil {
    /**
     * Only the low 31 bits are kept.
     */
    fun getPartitionRowIndex(rowIndex:Long) = (rowIndex and 0x7FFFFFFF).toInt()
    fun getPartitionPosition(rowIndex:Long) = ((rowIndex shr 32) and 0xFFFFFF).toInt()

    // partition position in the high 32 bits, row index within the partition in the low bits
    fun getRowIndex(partitionPosition: Int, partitionRowIndex: Int):Long{
        // Example: getRowIndex(2, 5) = 0x200000005.
        return (partitionPosition.toLong() shl 32) or partitionRowIndex.toLong()
    }
}

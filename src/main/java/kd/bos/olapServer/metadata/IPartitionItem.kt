package kd.bos.olapServer.metadata

/**
 * One partition of a cube: its position among the partitions, and the member each partition
 * dimension is fixed to.
 */
interface IPartitionItem {
    val position: Int

    fun getFixedMember(dimension: Dimension): Member
}

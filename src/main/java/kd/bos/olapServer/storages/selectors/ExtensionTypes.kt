package kd.bos.olapServer.storages.selectors

/**
 * File extensions of the row storage.
 */
object ExtensionTypes {
    /**
     * Segment index of a member bitmap of the min v2 dimension index.
     */
    const val minV2SegType = "mv2s"

    /**
     * Data of a member bitmap of the min v2 dimension index.
     */
    const val minV2DataType = "mv2d"

    /**
     * Segment index and data of a member bitmap of the mv3 dimension index.
     */
    const val minV3SegType = "mv3s"
    const val minV3DataType = "mv3d"
}

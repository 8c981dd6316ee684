package kd.bos.olapServer.metadata

/**
 * The metadata of one cube: dimensions (partition dimensions last), measures and partition.
 */
class Cube internal constructor(
    xId: Int, override val name: String, val dimensions: DimensionCollection,
    val measures: MeasureCollection, val partition: CubePartition?,
    val validDataRules: ValidDataRules)
    : AbstractMetadata(xId), IMetadataItem {

    override fun toString(): String {
        return "Cube:$name (Dimensions=${dimensions.count},Measures=${measures.count})"
    }

    companion object {
        /**
         * Lowest server version that reads the metadata this server writes; kept in cube.json.
         */
        const val metadataRequireServerMinVersion = "5.3.0"
    }
}

package kd.bos.olapServer.metadata

/**
 * A cube as index.json lists it: its name and OLAP-wide id.
 */
class CubeInfo(val id: Int, override val name: String) : IMetadataItem {
    override fun toString() = "Cube[$id]:$name"
}

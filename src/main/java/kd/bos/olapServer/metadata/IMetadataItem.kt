package kd.bos.olapServer.metadata

/**
 * A metadata object found by name in an ArrayMetadataCollection.
 */
interface IMetadataItem {
    val name: String
}

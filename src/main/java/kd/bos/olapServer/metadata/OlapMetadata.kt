package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

/**
 * The metadata of an OLAP root: the cubes listed in its index.json.
 */
class OlapMetadata(val cubes: CubeCollection) {
    companion object {
        @JvmStatic
        fun ReadFrom(rootPath: String): OlapMetadata {
            return OlapMetadataBuilder.readFrom(rootPath).build()
        }
    }
}

package kd.bos.olapServer.backup

import java.io.DataInputStream
import kd.bos.olapServer.metadata.IdGenerator
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Restores one cube named cubeName under rootPath from its backup stream, which starts with the
 * format version, and lists it in rootPath's index.json.
 */
class CubeRecovery(olap: OlapWorkspace, private val cubeName: String, private val rootPath: String,
                   private val inputStream: DataInputStream) {
    fun recovery() {
        val adapter = CubeRecoveryAdapter(inputStream.readInt(), cubeName, rootPath, inputStream)
        adapter.recovery()
        val index = OlapMetadataBuilder.readFrom(rootPath)
        if (cubeName !in index.cubes) {
            index.cubes.add(cubeName)
            // The cube keeps its id, unless another cube of this root has it.
            if (adapter.cubeId > 0 && adapter.cubeId !in index.cubeIds.values) {
                index.cubeIds[cubeName] = adapter.cubeId
                IdGenerator(rootPath).reserve(adapter.cubeId)
            }
            index.save()
        }
    }
}

package kd.bos.olapServer.metadata.builds

import java.io.File

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import kd.bos.olapServer.metadata.CubeCollection
import kd.bos.olapServer.metadata.CubeInfo
import kd.bos.olapServer.metadata.IdGenerator
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.tools.JsonHelper

/**
 * The OLAP root's index.json: {"cubes": ["name", ...], "cubeIds": {"name": id, ...}}. A cube listed
 * without an id gets one from the root's IdGenerator when it is read or saved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class OlapMetadataBuilder {
    private var rootPath: String = ""

    var cubes: MutableList<String> = ArrayList()
    var cubeIds: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Writes index.json; ids of cubes no longer listed are dropped.
     */
    fun save() {
        assignIds()
        cubeIds.keys.retainAll(cubes.toSet())
        JsonHelper.mapper.writeValue(File(rootPath, INDEX_FILE), this)
    }

    fun build(): OlapMetadata {
        assignIds()
        return OlapMetadata(CubeCollection(Array(cubes.size) { CubeInfo(cubeIds.getValue(cubes[it]), cubes[it]) }))
    }

    /**
     * Returns whether an id was assigned.
     */
    private fun assignIds(): Boolean {
        val missing = cubes.filter { !cubeIds.containsKey(it) }
        if (missing.isEmpty()) return false
        val generator = IdGenerator(rootPath)
        missing.forEach { cubeIds[it] = generator.assignNextId() }
        return true
    }

    companion object {
        private const val INDEX_FILE = "index.json"

        /**
         * Reads rootPath's index.json; a root without one has no cubes. Ids given to cubes listed
         * without one are saved at once, so they stay the same.
         */
        fun readFrom(rootPath: String): OlapMetadataBuilder {
            val file = File(rootPath, INDEX_FILE)
            val builder = if (file.exists()) {
                JsonHelper.mapper.readValue(file, OlapMetadataBuilder::class.java)
            } else {
                OlapMetadataBuilder()
            }
            builder.rootPath = rootPath
            if (file.exists() && builder.assignIds()) {
                builder.save()
            }
            return builder
        }
    }
}

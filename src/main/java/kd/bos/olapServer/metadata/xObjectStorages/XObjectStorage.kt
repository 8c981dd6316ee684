package kd.bos.olapServer.metadata.xObjectStorages

import java.io.Closeable
import java.io.File

import kd.bos.olapServer.tools.JsonHelper

/**
 * Keeps the XObjects of a cube folder in three files: cube.metaH (head: format and object count),
 * cube.metaE (entries: id, key, offset and length of each object's content) and cube.metaB (the
 * contents, one JSON document after another, UTF-8).
 */
class XObjectStorage(path: String, private val isReadonly: Boolean) : Closeable {
    private val _headFile = File(path, "cube.metaH")
    private val _entriesFile = File(path, "cube.metaE")
    private val _bodyFile = File(path, "cube.metaB")

    fun createSession(): XObjectSession {
        return XObjectSession(this)
    }

    /**
     * Every stored object, its value the JsonNode of its content; none when nothing was stored.
     */
    internal fun readAll(): List<XObject> {
        if (!_entriesFile.exists()) return emptyList()
        val mapper = JsonHelper.mapper
        val entries = mapper.readTree(_entriesFile)
        val body = _bodyFile.readBytes()
        return entries.map { entry ->
            val x = XObject(entry["id"].asInt(), entry["key"].asText())
            x.value = mapper.readTree(body, entry["offset"].asInt(), entry["length"].asInt())
            x
        }
    }

    internal fun writeAll(objects: Collection<XObject>) {
        check(!isReadonly) { "metadata storage is read-only" }
        val mapper = JsonHelper.mapper
        val entries = mapper.createArrayNode()
        _bodyFile.outputStream().use { output ->
            var offset = 0
            for (x in objects) {
                val bytes = mapper.writeValueAsBytes(x.value)
                output.write(bytes)
                entries.addObject().put("id", x.id).put("key", x.key).put("offset", offset).put("length", bytes.size)
                offset += bytes.size
            }
        }
        mapper.writeValue(_entriesFile, entries)
        mapper.writeValue(_headFile, mapper.createObjectNode().put("format", FORMAT).put("count", objects.size))
    }

    override fun close() {
    }

    private companion object {
        const val FORMAT = "xObject.v1"
    }
}

package kd.bos.olapServer.metadata

import java.io.File

/**
 * Hands out ids unique within an OLAP root; the last id given is kept in the file "id.seq" under
 * the root (read on every call, so generators of the same root agree), and ids keep growing across
 * restarts.
 */
class IdGenerator(rootPath: String) {
    private val _file = File(rootPath, "id.seq")

    fun assignNextId(): Int {
        synchronized(lock) {
            val id = lastId() + 1
            _file.writeText(id.toString(), Charsets.UTF_8)
            return id
        }
    }

    /** Makes every later id larger than id, which a recovered cube keeps. */
    fun reserve(id: Int) {
        synchronized(lock) {
            if (lastId() < id) _file.writeText(id.toString(), Charsets.UTF_8)
        }
    }

    private fun lastId() = if (_file.exists()) _file.readText(Charsets.UTF_8).trim().toInt() else 0

    private companion object {
        val lock = Any()
    }
}

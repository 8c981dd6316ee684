package kd.bos.olapServer.backup

import java.io.Closeable
import java.io.File

/**
 * A temp file held as a resource: closing it deletes the file, so files created before a failure
 * are released.
 */
class SafeFile(val file: File) : Closeable {
    override fun close() {
        file.delete()
    }
}

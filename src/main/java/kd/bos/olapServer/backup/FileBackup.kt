/*
 * Reads the file's length once in init, and both writeManifest and writeContent use it, so init
 * must run before them and the file must not change in between; close deletes the file only when
 * deleteOnClose is set.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * Backs up one file. Manifest entry: type ordinal (int), relative path (UTF), length (long); the
 * content is the file LZMA-encoded, which BaseRecovery reads back.
 */
class FileBackup(private val filePath: String, private val type: BackupFileType, private val relativePath: String,
                 private val deleteOnClose: Boolean) : IBackupItem {
    private var _length = 0L

    override val fileCount: Int
        get() = 1

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        _length = File(filePath).length()
    }

    /**
     * A plain file has nothing to check.
     */
    override fun check(context: SelectorContext) {
    }

    override fun writeManifest(stream: DataOutputStream) {
        stream.writeInt(type.ordinal)
        stream.writeUTF(relativePath)
        stream.writeLong(_length)
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        BufferedInputStream(FileInputStream(filePath)).use {
            // Encodes exactly _length bytes, the same length the manifest recorded.
            encoder.Code(it, stream, _length, -1, null)
        }
    }

    override fun close() {
        if (deleteOnClose) {
            File(filePath).delete()
        }
    }
}

package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.JsonHelper

/**
 * Writes the backup of one cube to outputStream (`<cubeName>.backup`): the format version, the
 * cube's id, the file count and every file's manifest entry, the LZMA properties, every file's LZMA
 * content, then the CRC32 of all after the id.
 * The files are the metadata (cube.json), and for each partition with rows its keys (KeysBackup)
 * and its measure values.
 */
class CubeBackup(private val cubeWorkspace: CubeWorkspace, private val outputStream: OutputStream,
                 rootPath: String) : Closeable {
    private val _items = ArrayList<IBackupItem>()

    fun backup() {
        tempFileBackup(BackupFileType.Metadata, BackupConstant.metadataFileName) {
            JsonHelper.mapper.writeValue(it as OutputStream, CubeBuilder(cubeWorkspace.metadata))
        }
        val partitions = cubeWorkspace.subWorkspaces.asSequence().filter { it.rowCount > 0 }
            .map { KeysBackup(it, it.dataLock).also(_items::add) to it }.toList()
        // The first pass copies most keys, then the rest are copied and the values of the same rows.
        val tasks = ArrayList<() -> Unit>()
        partitions.forEach { it.first.init(tasks) }
        tasks.forEach { it() }
        for ((keys, workspace) in partitions) {
            val rowCount = keys.copyRowsToTempFile()
            keys.flush()
            backupValues(workspace, rowCount)
        }

        DataOutputStream(outputStream).apply { writeInt(BackupConstant.version); writeInt(cubeWorkspace.cubeId) }
        val checksum = CRC32()
        val stream = DataOutputStream(BufferedOutputStream(CheckedOutputStream(outputStream, checksum)))
        stream.writeInt(_items.sumOf { it.fileCount })
        _items.forEach { it.writeManifest(stream) }
        val encoder = Encoder()
        encoder.WriteCoderProperties(stream)
        _items.forEach { it.writeContent(encoder, stream) }
        stream.flush()
        stream.writeLong(checksum.value)
        stream.flush()
    }

    private fun backupValues(workspace: AbstractCubeWorkspace, rowCount: Int) {
        val path = Paths.get(BackupConstant.getPartitionKey(workspace), BackupConstant.valuesFileName).toString()
        tempFileBackup(BackupFileType.Values, path) { out ->
            workspace.dataStorage.createValuesList().use { values ->
                out.writeInt(rowCount)
                for (i in 0 until rowCount) {
                    MeasureValuesCodec.write(out, values[i])
                }
            }
        }
    }

    /**
     * A file entry whose content write puts in a temp file, deleted on close.
     */
    private fun tempFileBackup(type: BackupFileType, relativePath: String, write: (DataOutputStream) -> Unit) {
        val file = File.createTempFile("backup", ".tmp")
        val item = FileBackup(file.absolutePath, type, relativePath, true)
        _items.add(item)
        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use(write)
        item.init(ArrayList())
    }

    override fun close() {
        _items.forEach { it.close() }
    }
}

/*
 * recovery reads every manifest entry first, picking the recovery class by the entry's type
 * ordinal. It then reads the LZMA properties and decodes each entry's content in manifest order
 * with one decoder: key entries go to temp files, IRecoveryItem entries restore themselves,
 * cube.json goes into the folder and values files go into temp files keyed by partition. Only
 * after the CRC matches does it open the cube and call addRows for each partition, pairing
 * RunReader key streams with that partition's values file.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace

/**
 * Restores one cube named cubeName into the new folder `<rootPath>/<cubeName>` from a backup
 * stream written in backupVersion (read after the version CubeBackup writes first). The folder is
 * deleted again when the stream is damaged or the rows cannot be rebuilt.
 */
class CubeRecoveryAdapter(private val backupVersion: Int, private val cubeName: String, private val rootPath: String,
                          private val inputStream: DataInputStream) {
    /** The cube's id in the backed-up root, which its redo records name. */
    var cubeId = -1
        private set

    fun recovery() {
        // Checked before anything else is read, so a backup in another version consumes nothing
        // more.
        require(backupVersion == BackupConstant.version) { "Backup version $backupVersion is not supported." }
        // Read from the raw stream because CubeBackup writes the id before the CRC-checked part.
        cubeId = inputStream.readInt()
        val folder = File(rootPath, cubeName)
        // This check is outside the try, so an existing folder is refused and never deleted by the
        // cleanup.
        require(!folder.exists()) { "$folder exists." }
        val checksum = CRC32()
        val input = DataInputStream(CheckedInputStream(BufferedInputStream(inputStream), checksum))
        val items = ArrayList<BaseRecovery>()
        val valueFiles = HashMap<String, File>()
        try {
            repeat(input.readInt()) {
                items.add(when (BackupFileType.values()[input.readInt()]) {
                    BackupFileType.Keys -> KeyFileRecovery(input, backupVersion)
                    BackupFileType.KeysV2 -> KeysRecoveryV2(input, folder.path, backupVersion)
                    else -> BaseRecovery(input, backupVersion)
                })
            }
            val decoder = Decoder()
            // Five property bytes, as Encoder.WriteCoderProperties wrote them; properties the
            // decoder rejects fail the check.
            check(decoder.SetDecoderProperties(ByteArray(5).also { input.readFully(it) }))
            folder.mkdirs()
            // Contents lie back to back in manifest order, so items must be decoded in exactly
            // this order.
            for (item in items) {
                when (item) {
                    is KeyFileRecovery -> item.writeToTemp(decoder)
                    is IRecoveryItem -> item.recovery(decoder)
                    else -> item.writeToFile(decoder, if (item.relativePath == BackupConstant.metadataFileName) {
                        File(folder, item.relativePath)
                    } else {
                        // Keyed by the parent of the path, which is the partition key: "3/values"
                        // gives "3", and a plain "values" gives "".
                        File.createTempFile("values", ".tmp").also { valueFiles[File(item.relativePath).parent ?: ""] = it }
                    })
                }
            }
            // Taken before readLong, which also passes through the CRC, so the stored checksum
            // does not count itself.
            val sum = checksum.value
            check(input.readLong() == sum) { "The backup of $cubeName is damaged." }
            CubeWorkspace(folder.path).use { cube ->
                cube.subWorkspaces.forEach { workspace ->
                    val key = BackupConstant.getPartitionKey(workspace)
                    // Partitions with no values file were empty at backup time and stay empty; key
                    // files match by the same partition key.
                    valueFiles[key]?.let { addRows(workspace, it, items.filterIsInstance<KeyFileRecovery>().filter { k -> k.partitionName == key }) }
                }
            }
        } catch (ex: Throwable) {
            // Any failure, a checksum mismatch included, removes the half-restored folder before
            // rethrowing.
            folder.deleteRecursively()
            throw ex
        } finally {
            items.forEach { (it as? Closeable)?.close() }
            valueFiles.values.forEach { it.delete() }
        }
    }

    /**
     * Adds the rows of one partition: their keys from the dimensions' key files, their values from
     * valuesFile, which starts with the row count.
     */
    private fun addRows(workspace: AbstractCubeWorkspace, valuesFile: File, keyFiles: List<KeyFileRecovery>) {
        val cube = workspace.metadata
        // One reader per dimension in metadata order, so keys[i] belongs to dimension i; first
        // throws when a dimension has no key file.
        val readers = cube.dimensions.map { d -> RunReader(keyFiles.first { it.dimensionName == d.name }.getFilePath()) }
        val keysMap = workspace.dataStorage.getOrCreateDimensionKeysMap(workspace.createSelectorContext())
        val valuesList = workspace.dataStorage.createValuesList()
        try {
            DataInputStream(BufferedInputStream(FileInputStream(valuesFile))).use { values ->
                repeat(values.readInt()) {
                    val keys = IntArray(readers.size) { readers[it].next() }
                    val index = keysMap.add(object : DimensionKeysBase(cube) {
                        override fun get(dimensionIndex: Int): Int = keys[dimensionIndex]
                    })
                    // Keys and values must land at the same row index, otherwise the restore
                    // fails.
                    check(index == valuesList.add(MeasureValuesCodec.read(values, cube.measures.count)))
                }
            }
            (keysMap as? IDataContainer)?.force()
            valuesList.force()
        } finally {
            (keysMap as? IDataContainer)?.close()
            valuesList.close()
            readers.forEach { it.close() }
        }
    }

    /**
     * Reads back the runs RunLengthIntListWriter wrote, one int at a time.
     */
    private class RunReader(file: File) : Closeable {
        private val _stream = DataInputStream(BufferedInputStream(FileInputStream(file)))
        private var _value = 0
        private var _left = 0

        /**
         * Reads the next value and length pair once a run is used up: runs (7,2),(9,1) yield 7, 7,
         * 9, and reading past the end throws EOFException.
         */
        fun next(): Int {
            if (_left == 0) {
                _value = _stream.readInt()
                _left = _stream.readInt()
            }
            _left--
            return _value
        }

        override fun close() {
            _stream.close()
        }
    }
}

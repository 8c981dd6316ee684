/*
 * Backs up every dimension's key column of a cube workspace into temp files that are later packed
 * as ".keys" entries. Each dimension gets one temp file, one run-length int writer on it and one
 * FileBackup named "<partition key>/<dimension name>.keys", and all three arrays share the
 * dimension index. copyRowsToTempFile, run from init, reads the key lists under the data read lock
 * and appends only rows past _keyLastCount, with one task per dimension. flush writes buffered
 * data out and initialises the FileBackups, whose manifest and content are then written in
 * dimension order, and close closes the writers and deletes the temp files.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kd.bos.olapServer.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.createManagedResource
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.ICubeDataLock
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

class KeysBackup(private val cubeWorkspace : AbstractCubeWorkspace, val dataLock: ICubeDataLock) : IBackupItem
{
    private val _files: Array<File>
    private val writers: Array<RunLengthIntListWriter>
    private var _fileBackups: Array<FileBackup>
    // Rows already written to every writer; each later call starts here, so no row is written
    // twice.
    private var _keyLastCount = 0
    // Only the first zipInt call rounds the row count down to a whole multiple of 0x10000.
    private var _isFirstZipInt = true

    override val fileCount: Int
        get() = _files.size

    init
    {
        _isFirstZipInt = true

        val dimensions = cubeWorkspace.metadata.dimensions
        // already created temp files are released only when creation fails
        val files = createManagedResource {
            Array(dimensions.count) {
                put(SafeFile(File.createTempFile("dim_" + dimensions[it].name, ".tmp")))
            }
        }

        _files = files.map{ it.file }.toTypedArray()

        writers = Array(_files.size) { idx ->
            RunLengthIntListWriter(BufferedOutputStream(FileOutputStream(_files[idx])))
        }

        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        _fileBackups = Array(_files.size) { idx ->
            FileBackup(_files[idx].absolutePath, BackupFileType.Keys, Paths.get(partitionKey, dimensions[idx].name + ".keys").toString(),false)
        }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        copyRowsToTempFile()
    }

    override fun check(context: SelectorContext) {

    }

    override fun writeManifest(stream: DataOutputStream) {
        _fileBackups.forEach {
            it.writeManifest(stream)
        }
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        _fileBackups.forEach {
            it.writeContent(encoder, stream)
        }
    }

    override fun close() {
        writers.forEach{ it.close()}
        _files.forEach{ it.delete()}
    }

    fun copyRowsToTempFile(): Int {
        var rowCount = 0

        // The lists are built while the read lock is held, and the writing happens after it is
        // released; the row count is read from the first list only.
        val keysList = dataLock.getReadLock().use{
            createKeysList().let {
                if(it.isNotEmpty()) {
                    rowCount = it[0].count
                }
                return@use it
            }
        }
        keysList.zipInt(rowCount)
        // Lists that are Closeable are closed once their rows have been written.
        keysList.forEach{
            (it as? Closeable)?.close()
        }
        return rowCount
    }

    private fun createKeysList(): Array<IImmutableListInt>
    {
        val selector = ListIntSelector(cubeWorkspace.dataStorage.byteBufferProvider, cubeWorkspace.createSelectorContext())

        val dimensions = cubeWorkspace.metadata.dimensions
        return Array(dimensions.count) { i -> selector.getOrCreateImmutableListInt(dimensions[i])}
    }

    //压缩存储, 所有键列表同时遍历
    private fun Array<IImmutableListInt>.zipInt(rowCount:Int)
    {
        require(this.size == writers.size)
        val availableRowCount =
        if (_isFirstZipInt)
        {
            _isFirstZipInt = false
            // Example: rowCount 150000 gives 150000 - 18928 = 131072, which is two full blocks;
            // the remaining rows wait for a later call.
            rowCount - rowCount % 0x10000
        }
        else
        {
            rowCount
        }

        // Nothing is written when no rows past the last written one are available.
        if (_keyLastCount < availableRowCount)
        {
            val executor = Executors.newCachedThreadPool()

            try {
                this.mapIndexed{ idx,data->
                    val writer = writers[idx]
                    // Each dimension's writer is used by exactly one task.
                    executor.submit {
                        for (i in _keyLastCount until availableRowCount) {
                            writer.write(data[i])
                        }
                    }
                }.forEach{
                    // get waits for every task and rethrows a task's failure, and in that case
                    // _keyLastCount is not advanced.
                    it.get()
                }
            } finally {
                executor.shutdown()
            }
            _keyLastCount = availableRowCount
        }
    }

    fun flush() {
        // Buffered rows reach the temp files before the FileBackups are initialised from them.
        writers.forEach{
            it.flush()
        }
        _fileBackups.forEach{
            it.init(ArrayList<() -> Unit>())
        }
    }
}

/*
 * Maps a file on disk into native memory and hands out byte buffers over regions of it. map reuses
 * the newest mapping when it still covers the requested end; otherwise mapCore opens or reuses one
 * RandomAccessFile, grows a writable file if needed and maps it from offset 0 through a
 * reflectively obtained method. Each mapping counts the buffers registered on it. When that count
 * drops to zero the mapping unmaps itself and leaves the list, and the file is closed once the
 * list is empty. The list lock guards the list and the file handle, and each mapping's own lock
 * guards its count and closed flag.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res
import kotlin.math.max

class MappedFile(val filePath: String, val isReadOnly: Boolean) : IMappedResource, Closeable {
    private var _accessFile: RandomAccessFile? = null
    private val _databases: MutableList<MappedFileDatabase> = mutableListOf()

    init {
        if (!Bits.unaligned) {
            throw NotSupportedException()
        }
    }

    override fun map(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        Debug.Assert(position >= 0)
        Debug.Assert(size >= 0)
        synchronized(_databases) {
            val capacity = position + size
            // Only the newest mapping is considered; for example, with capacity 8192, position
            // 8000 and size 100 end at 8100 and reuse it, while size 500 ends at 8500 and forces a
            // new mapping.
            val lastItem = if (_databases.isNotEmpty()) _databases[_databases.lastIndex] else null
            if (lastItem != null) {
                if (capacity <= lastItem.capacity) {
                    // The closed flag is read under the mapping's own lock, the same lock
                    // unRegister takes to set it, so a mapping whose last buffer is going away is
                    // not reused and a new one is mapped instead.
                    synchronized(lastItem) {
                        if (!lastItem.isClosed) {
                            return lastItem.create(position, size, byteOrder)
                        }
                    }
                }
            }

            // The new mapping starts at file offset 0, so position stays an absolute offset inside
            // it; older mappings remain in the list until their buffers are released.
            val mappedDB = mapCore(position + size)
            _databases.add(mappedDB)
            return mappedDB.create(position, size, byteOrder)
        }
    }

    private enum class MapMode(val value: Int) {
        READ_ONLY(0),
        READ_WRITE(1),
        PRIVATE(2)
    }

    private fun mapCore(size: Long): MappedFileDatabase {
        Debug.Assert(size >= 0)
        val accMode = if (isReadOnly) "r" else "rw"
        // The file handle is opened on first use and shared by every mapping until unloadDatabase
        // closes it.
        val backingFile = _accessFile ?: (RandomAccessFile(filePath, accMode).apply { _accessFile = this });

        val fileLength = backingFile.length()
        val capacity: Long
        val mode: Int

        // Read-only files are never grown: a request past the current length throws, and the
        // mapping spans the whole file.
        if (isReadOnly) {
            if (size > fileLength) {
                throw Res.getNotSupportedException(Res.MappedFileException_1, filePath, size, fileLength)
            }

            mode = MapMode.READ_ONLY.value
            capacity = fileLength
        } else {
            mode = MapMode.READ_WRITE.value
            // Writable files are extended to the rounded request size when that exceeds their
            // length, and are never shrunk here.
            capacity = max(Bits.roundTo4096(size), fileLength)
            if (capacity > fileLength) {
                backingFile.setLength(capacity)
            }
        }

        // Largest capacity mapped so far; it does not decrease when mappings are released.
        _maxMappedCapacity = max(capacity, _maxMappedCapacity)
        val mapMethod = Bits.getMapMethod()
        // Map the whole file region reflectively and get its native address
        val address = mapMethod.invoke(backingFile.channel, mode, 0, capacity) as Long
        return MappedFileDatabase(isReadOnly, address, capacity, backingFile.channel)
    }

    override fun toString(): String {
        return "filePath: " + filePath;
    }

    /**
     * Called by a mapping after it has unmapped itself; closing the shared file once no mapping is
     * left makes isFree report true and makes the next mapCore reopen the file.
     */
    private fun unloadDatabase(database: MappedFileDatabase) {
        synchronized(_databases) {
            _databases.remove(database)
            if (_databases.isEmpty()) {
                _accessFile?.apply {
                    close()
                    _accessFile = null
                }
            }
        }
    }

    @Volatile
    private var _maxMappedCapacity = 0L

    val maxMappedCapacity: Long
        get() = _maxMappedCapacity

    override fun delete() {
        val file = File(filePath)
        file.delete()
    }

    override fun close() {
        _accessFile?.close()
    }

    override val isFree: Boolean
        get() = _accessFile == null

    /**
     * One mapped view of the whole file; fileChannel is used only to flush writes in force.
     */
    private inner class MappedFileDatabase(
            isReadOnly: Boolean,
            override val address: Long,
            override val capacity: Long,
            private val fileChannel: FileChannel) : MappedDatabase(isReadOnly) {
        @Volatile
        private var _bufferCounter = 0

        @Volatile
        private var _isClosed = false

        override fun register(byteBuffer: AbstractByteBuffer) {
            synchronized(this) {
                Debug.Require(!isClosed)
                ++_bufferCounter
            }
        }

        /**
         * The count and flag change under this mapping's lock, but the unmap runs outside it;
         * setting the flag first lets only one caller reach closeDatabase.
         */
        override fun unRegister(byteBuffer: AbstractByteBuffer) {
            var _needUnLoad = false;

            synchronized(this) {
                --_bufferCounter

                if (_bufferCounter == 0 && !_isClosed) {
                    _isClosed = true;
                    _needUnLoad = true
                }
            }

            if (_needUnLoad) {
                closeDatabase();
            }
        }

        val isClosed: Boolean
            get() = _isClosed

        /**
         * Unmaps the region through the reflective unmap method, then removes this mapping from
         * the owning MappedFile under its list lock.
         */
        private fun closeDatabase() {
            val unmapMethod = Bits.getUnmapMethod()
            unmapMethod.invoke(null, address, capacity);
            this@MappedFile.unloadDatabase(this)
        }

        override fun force() {
            // force(false) flushes file content without forcing metadata updates.
            fileChannel.force(false)
        }
    }
}

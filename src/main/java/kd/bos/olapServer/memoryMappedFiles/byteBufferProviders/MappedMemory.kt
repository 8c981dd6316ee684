/*
 * Backs byte buffers with one block of native memory from Bits.unsafe instead of a file. map
 * allocates the block on first use and grows it with reallocateMemory when a request ends past its
 * capacity, zeroing only the added bytes. Because reallocation can move the block, the single
 * database keeps its registered buffers and tells each one to refresh after an update. When the
 * last buffer unregisters, the block is freed, and the next map starts again with a fresh zeroed
 * block.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder
import kotlin.math.max
import jdk.internal.misc.VM

class MappedMemory(val isReadOnly: Boolean) : IMappedResource {
    override fun map(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        Debug.Assert(position >= 0)
        Debug.Assert(size >= 0)
        var buffer: IByteBuffer;
        synchronized(this) {
            val capacity = position + size;

            val allocSize: Long
            var database = _lastDatabase

            if (database == null || capacity > database.capacity) {
                // One extra page is added when the VM page-aligns direct memory; max(1, ...) keeps
                // an empty request from allocating zero bytes, so position 0 and size 0 without
                // alignment allocate 1 byte.
                allocSize = max(1, (if (VM.isDirectMemoryPageAligned()) Bits.unsafe.pageSize() else 0) + capacity);
                if (database == null) {
                    val address = Bits.unsafe.allocateMemory(allocSize)
                    Bits.unsafe.setMemory(address, allocSize, 0);
                    database = MappedMemoryDatabase(isReadOnly, address, allocSize);
                    _lastDatabase = database
                } else {
                    val address = Bits.unsafe.reallocateMemory(database.address, allocSize);
                    // Only bytes past the old capacity are cleared: growing from 100 to 300 zeroes
                    // offsets 100 to 299 and keeps the existing data.
                    Bits.unsafe.setMemory(address + database.capacity, allocSize - database.capacity, 0);
                    database.update(address, allocSize);
                }
            }

            buffer = database.create(position, size, byteOrder);
        }
        return buffer;
    }

    override fun delete() {
        freeMemory()
    }


    private fun freeMemory() {
        synchronized(this) {
            _lastDatabase?.let {
                Bits.unsafe.freeMemory(it.address)
                _lastDatabase = null
            }
        }
    }

    @Volatile
    private var _lastDatabase: MappedMemoryDatabase? = null


    override fun toString(): String {
        return "Memory($capacity)"
    }

    override val isFree: Boolean
        get() = _lastDatabase == null

    val capacity: Long
        get() {
            return _lastDatabase?.capacity ?: 0
        }

    private inner class MappedMemoryDatabase(isReadOnly: Boolean, address: Long, capacity: Long) : MappedDatabase(isReadOnly) {
        private var _address = address;
        private var _capacity = capacity
        private val _buffers: MutableList<AbstractByteBuffer> = mutableListOf()
        override val address: Long
            get() = _address
        override val capacity: Long
            get() = _capacity;

        fun update(address: Long, capacity: Long) {
            _address = address
            _capacity = capacity
            // reallocateMemory may return a different address, so every registered buffer must
            // re-read it.
            _buffers.forEach { it.updateDatabase() }
        }

        override fun register(byteBuffer: AbstractByteBuffer) {
            _buffers.add(byteBuffer)
        }

        override fun unRegister(byteBuffer: AbstractByteBuffer) {
            // Takes the owning MappedMemory lock, the same one map and freeMemory take, so the
            // block is not freed while map is working on it.
            synchronized(this@MappedMemory) {
                _buffers.remove(byteBuffer)
                if (_buffers.size == 0) {
                    // Freeing clears _lastDatabase, so isFree becomes true and capacity reads 0.
                    freeMemory()
                }
            }
        }

        override fun force() {
        }
    }
}

/*
 * Int array with 4-byte entries stored in the ArrayMetadata content buffer. set and growth mark
 * the array dirty. force() then writes the length into the metadata, raises its version and
 * flushes it. Until force, the stored length keeps its old value.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableArrayInt(private val metadata: ArrayMetadata) : IMutableArrayInt, IDataContainer, ICloneable<MutableArrayInt> {

    companion object {
        const val entryBytes = 4L
    }

    private var _length: Int = metadata.length
    private var entriesBuffer: IByteBuffer = metadata.contentBuffer
    private var _dirty: Boolean = false

    override operator fun get(index: Int): Int {
        // The index is checked against the logical length, not the buffer capacity, which may be
        // larger.
        require(0 <= index && index < _length)
        return entriesBuffer.getInt(index * entryBytes)
    }

    override operator fun set(index: Int, value: Int) {
        require(0 <= index && index < _length)
        entriesBuffer.putInt(index * entryBytes, value)
        _dirty = true
    }

    override val length: Int
        get() = this._length

    override fun resize(newSize: Int) {
        // A newSize at or below the current length is ignored, so length never shrinks. The buffer
        // is replaced only when its capacity is below the size getMinSize asks for.
        if (newSize > this._length) {
            val newBytesSize = metadata.getMinSize(newSize, entryBytes) * entryBytes
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = metadata.resize(newBytesSize)
            }
            this._length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Int) {
        when (value) {
            // Value 0 zeroes the whole buffer capacity. Value -1 fills only the first _length * 4
            // bytes, so 10 entries cover 40 bytes.
            0 -> entriesBuffer.clearData()
            -1 -> entriesBuffer.fill(0, this._length * entryBytes, -1)
            else -> {
                val buffer = entriesBuffer
                val count = this._length
                for (i in 0 until count) {
                    buffer.putInt(i * entryBytes, value)
                }
            }
        }
    }

    override fun force() {
        if (_dirty) {
            metadata.length = this._length
            metadata.version = metadata.version + 1
            metadata.force()
            _dirty = false
        }
    }

    override fun close() {
        metadata.close()
    }

    override fun clone(): MutableArrayInt {
        // When the length equals the stored metadata length, the same instance is returned.
        // Otherwise a new wrapper starts from the stored length.
        if (this._length == metadata.length) {
            return this
        }
        return MutableArrayInt(metadata)
    }
}

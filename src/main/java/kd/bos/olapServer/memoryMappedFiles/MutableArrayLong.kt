/*
 * Long array with 8-byte entries stored in the ArrayMetadata content buffer, following the same
 * dirty and force scheme as the int array. Writes and growth set the dirty flag. force() then
 * saves the length, bumps the version and flushes the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableArrayLong(private val metadata: ArrayMetadata) : IMutableArrayLong, IDataContainer, ICloneable<MutableArrayLong> {


    companion object {
        const val entryBytes = 8L
    }

    private var _length: Int = metadata.length
    private var entriesBuffer: IByteBuffer = metadata.contentBuffer

    private var _dirty: Boolean = false

    override fun get(index: Int): Long {
        return entriesBuffer.getLong(index * entryBytes)
    }

    override fun set(index: Int, value: Long) {
        require(0 <= index && index < _length)
        entriesBuffer.putLong(index * entryBytes, value)
        _dirty = true
    }

    override val length: Int
        get() = this._length

    override fun resize(newSize: Int) {
        if (newSize > this._length) {
            // For example, newSize 100 asks getMinSize(100, 8) for an element count and multiplies
            // it by 8 to get the byte size. A smaller newSize leaves everything unchanged.
            val newBytesSize = metadata.getMinSize(newSize, entryBytes) * entryBytes
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = metadata.resize(newBytesSize)
            }
            this._length = newSize
            _dirty = true
        }
    }


    override fun force() {
        // Nothing happens when no set or growth has occurred since the last force.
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

    override fun clone(): MutableArrayLong {
        // When the length equals the stored metadata length, the same instance is returned.
        // Otherwise a new wrapper starts from the stored length.
        if (this._length == metadata.length) {
            return this
        }
        return MutableArrayLong(metadata)
    }
}

/*
 * Writable buffer over a mapped region that writes every value in unsafe's native order, with no
 * byte reversal. Construction requires a database that is not read-only. Each put checks position
 * and width with checkIndex and writes at the address ix derives from the checked position.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

class MutableMappedByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferL(db, offset, capacity), IByteBuffer {
    init {
        Debug.Require(!db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        unsafe.putByte(ix(checkIndex(position, 1)), value)
    }


    override fun putChar(position: Long, value: Char) {
        unsafe.putChar(ix(checkIndex(position, 2)), value)
    }

    override fun putShort(position: Long, value: Short) {
        unsafe.putShort(ix(checkIndex(position, 2)), value)
    }

    override fun putInt(position: Long, value: Int) {
        unsafe.putInt(ix(checkIndex(position, 4)), value)
    }

    override fun putLong(position: Long, value: Long) {
        unsafe.putLong(ix(checkIndex(position, 8)), value)
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        // The slice shares this database and only shifts the offset, so no bytes are copied and
        // writes through either buffer land in the same memory.
        checkIndex(position, size)
        return MutableMappedByteBufferL(db, offset + position, size)
    }
}

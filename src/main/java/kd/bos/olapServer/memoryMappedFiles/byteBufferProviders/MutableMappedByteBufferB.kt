/*
 * Writable buffer over a mapped region that stores multi-byte values in the reverse of unsafe's
 * native order. Construction requires a database that is not read-only. Each put validates
 * position and width with checkIndex, passes the result to ix for the address, and byte-reverses
 * chars, shorts, ints and longs before writing, while single bytes are written unchanged.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

class MutableMappedByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity), IByteBuffer {
    init {
        Debug.Require(!db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        unsafe.putByte(ix(checkIndex(position, 1)), value)
    }


    override fun putChar(position: Long, value: Char) {
        unsafe.putChar(ix(checkIndex(position, 2)), Character.reverseBytes(value))
    }

    override fun putShort(position: Long, value: Short) {
        unsafe.putShort(ix(checkIndex(position, 2)), Bits.reverseBytes(value))
    }

    override fun putInt(position: Long, value: Int) {
        unsafe.putInt(ix(checkIndex(position, 4)), Integer.reverseBytes(value))
    }

    override fun putLong(position: Long, value: Long) {
        unsafe.putLong(ix(checkIndex(position, 8)), Bits.reverseBytes(value))
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        // Only validates the range; the slice shares the same database, so offset 16 and slice(8,
        // 4) give offset 24 with capacity 4.
        checkIndex(position, size);
        return MutableMappedByteBufferB(db, offset + position, size);
    }
}

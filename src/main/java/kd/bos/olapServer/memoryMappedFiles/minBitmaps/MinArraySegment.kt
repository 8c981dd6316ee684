package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * A 1-byte header, then arrayCount 9-byte entries in rising slot order: a 1-byte slot index
 * (0..255) and its 8-byte long. The header is written only by force, as arrayCount.
 */
class MinArraySegment(private val _buffer: IByteBuffer, private val _offset: Long, arrayCount: Int) : IMinBitmapSegment {

    private var _arrayCount = arrayCount

    val arrayCount: Int get() = _arrayCount

    private fun getSlot(i: Int): Int = _buffer.getByte(_offset + 1 + i * 9L).toInt() and 0xFF

    private fun getValue(i: Int): Long = _buffer.getLong(_offset + 2 + i * 9L)

    /**
     * Position of slot index, or -(insertion point + 1).
     */
    private fun search(index: Int): Int {
        var low = 0
        var high = _arrayCount - 1
        while (low <= high) {
            val middle = (low + high) ushr 1
            val slot = getSlot(middle)
            if (slot < index) low = middle + 1 else if (slot > index) high = middle - 1 else return middle
        }
        return -(low + 1)
    }

    /**
     * Rewrites a stored slot, or appends one past the last stored slot; anything else throws.
     */
    override fun update(index: Int, value: Long): IMinBitmapSegment {
        require(index in 0..255)
        val i = search(index)
        if (i >= 0) {
            _buffer.putLong(_offset + 2 + i * 9L, value)
        } else if (-i - 1 == _arrayCount) {
            _buffer.putByte(_offset + 1 + _arrayCount * 9L, index.toByte())
            _buffer.putLong(_offset + 2 + _arrayCount * 9L, value)
            _arrayCount++
        } else {
            throw NotSupportedException()
        }
        return this
    }

    override fun get(index: Int): Long {
        val i = search(index)
        return if (i >= 0) getValue(i) else 0L
    }

    override fun force() {
        // The high bit of the header marks the inverted form, so a plain array holds at most 127.
        require(_arrayCount in 1..127)
        _buffer.putByte(_offset, _arrayCount.toByte())
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        entry.position = _offset
        entry.isBitmap = false
        if (_arrayCount > 0) {
            entry.frontEmptyCount = getSlot(0)
            entry.validCount = getSlot(_arrayCount - 1) - entry.frontEmptyCount + 1
        }
    }

    override fun getNextSegmentOffset(): Long {
        return _offset + 1 + _arrayCount * 9L
    }

    companion object {
        /**
         * Reads a segment that is not in bitmap form from its header, which assumes high byte
         * first buffers: a first byte with the high bit set is an inverted array (low 7 bits the
         * count), 0 is a roaring array (a short of count - 1, at most 255), and otherwise it is
         * the count of a plain array.
         */
        fun create(buffer: IByteBuffer, position: Long): IMinBitmapSegment {
            val head = buffer.getByte(position).toInt() and 0xFF
            return when {
                head and 0x80 != 0 -> MinInvArraySegment(buffer, position, head and 0x7F)
                head == 0 -> RoaringArraySegment(buffer, position, buffer.getShort(position).toInt() + 1)
                else -> MinArraySegment(buffer, position, head)
            }
        }
    }
}

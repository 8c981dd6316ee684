package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.IDataContainer

/**
 * Byte values in blocks of the content of a heap file, at positions from 1. A block is a length
 * byte and that many bytes (room for at least 4). A value longer than 254 bytes is chained: its
 * blocks hold 254 bytes, the length byte 255 and the position of the next block after them. A
 * removed block heads the free list of its length byte in the head, linked by its first 4 bytes.
 */
class MutableHeapByte(private val metadata: HeapByteMetadata) : IMutableHeapByte, IDataContainer {
    private var buffer = metadata.contentBuffer

    /**
     * Stores len bytes of value and returns their position.
     */
    fun add(value: ByteArray, len: Int): Int {
        require(len in 0..value.size)
        var start = if (len == 0) 0 else (len - 1) / MaxBlock * MaxBlock
        var position = writeBlock(value, start, len - start, 0)
        while (start > 0) {
            start -= MaxBlock
            position = writeBlock(value, start, MaxBlock, position)
        }
        return position
    }

    private fun writeBlock(value: ByteArray, start: Int, len: Int, next: Int): Int {
        val mark = if (next > 0) Chained else len
        val position = allot(mark).toLong()
        buffer.putByte(position, mark.toByte())
        for (i in 0 until len) buffer.putByte(position + 1 + i, value[start + i])
        if (next > 0) buffer.putInt(position + 1 + MaxBlock, next)
        return position.toInt()
    }

    private fun blockSize(mark: Int): Int = 1 + if (mark == Chained) MaxBlock + 4 else maxOf(mark, 4)

    private fun allot(mark: Int): Int {
        val free = metadata.getHeadFreeNodeByIndex(mark)
        if (free > 0) {
            metadata.setHeadFreeNodeByIndex(mark, buffer.getInt(free + 1L))
            return free
        }
        val position = metadata.lastPosition
        val end = position.toLong() + blockSize(mark)
        require(end <= Int.MAX_VALUE)
        if (end > buffer.capacity) buffer = metadata.resize(maxOf(end, buffer.capacity * 2))
        metadata.lastPosition = end.toInt()
        return position
    }

    /**
     * Copies the block at position into buffer (254 bytes at least) and returns its length, or the
     * negated position of the next block; IImmutableHeapByte.getMoreBytes reads the rest.
     */
    override fun get(position: Int, buffer: ByteArray): Int {
        val mark = this.buffer.getByte(position.toLong()).toInt() and 0xFF
        val len = if (mark == Chained) MaxBlock else mark
        for (i in 0 until len) buffer[i] = this.buffer.getByte(position + 1L + i)
        return if (mark == Chained) -this.buffer.getInt(position + 1L + MaxBlock) else len
    }

    /**
     * Stores value in place of the one at oldPosition (none when 0) and returns its position.
     */
    override fun update(oldPosition: Int, value: ByteArray, len: Int): Int {
        if (oldPosition > 0) remove(oldPosition)
        return add(value, len)
    }

    override fun remove(position: Int) {
        var next = position
        while (next > 0) {
            val current = next.toLong()
            val mark = buffer.getByte(current).toInt() and 0xFF
            next = if (mark == Chained) buffer.getInt(current + 1 + MaxBlock) else 0
            buffer.putInt(current + 1, metadata.getHeadFreeNodeByIndex(mark))
            metadata.setHeadFreeNodeByIndex(mark, current.toInt())
        }
    }

    override fun force() {
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }

    private companion object {
        const val MaxBlock = 254
        const val Chained = 255
    }
}

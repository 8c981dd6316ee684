/*
 * Stores one measure's values of mixed types per row. add and set encode a value into a type byte
 * plus payload, write it to the heap and keep its heap position; get reads those bytes back and
 * decodes them. encode and decode must agree on the type codes 1 to 7, since decode picks the
 * format from the first byte. Null and undefined take no heap space.
 */
package kd.bos.olapServer.storages

import java.math.BigDecimal
import java.nio.ByteBuffer

import org.decimal4j.immutable.Decimal6f

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableHeapByte

/**
 * The values of a measure in the `object` format: each row holds the heap position of its value
 * (0 for null), the value being a type byte and its bytes in heap. An undefined value added is
 * stored as null.
 */
internal class ObjectMeasureList(private val positions: MappedListInt, private val heap: MutableHeapByte) :
    IMutableCanSetList<Any?>, IDataContainer {
    override val count: Int
        get() = positions.count

    override fun get(index: Int): Any? {
        val position = positions[index]
        if (position == 0) return null
        // A 256-byte buffer is tried first; a negative len is passed with it to heap.getMoreBytes
        // for the full bytes, else the buffer is trimmed to len so remaining() counts only this
        // value.
        val buffer = ByteArray(256)
        val len = heap.get(position, buffer)
        return decode(ByteBuffer.wrap(if (len < 0) heap.getMoreBytes(len, buffer) else buffer.copyOf(len)))
    }

    override fun add(value: Any?): Int {
        // A null encoding appends position 0 without touching the heap.
        val bytes = encode(value) ?: return positions.add(0)
        return positions.add(heap.add(bytes, bytes.size))
    }

    override fun set(index: Int, value: Any?) {
        val old = positions[index]
        val bytes = encode(value)
        if (bytes == null) {
            // 0 means no heap value, so only a real one is removed.
            if (old != 0) heap.remove(old)
            positions[index] = 0
        } else {
            // update may return a position other than old, so the row is rewritten.
            positions[index] = heap.update(old, bytes, bytes.size)
        }
    }

    override fun force() {
        // The heap is forced before positions, so forced positions point at forced bytes.
        heap.force()
        positions.force()
    }

    override fun close() {
        force()
        heap.close()
        positions.close()
    }

    private companion object {
        /**
         * Fixed-width types are type byte plus big-endian bytes, e.g. Int 7 becomes [2, 0, 0, 0,
         * 7]; Decimal6f keeps its unscaled long, e.g. 1.5 as 1500000.
         */
        fun encode(value: Any?): ByteArray? = when (value) {
            null, undefined -> null
            is String -> byteArrayOf(1) + value.toByteArray(Charsets.UTF_8)
            is Int -> ByteBuffer.allocate(5).put(2).putInt(value).array()
            is Long -> ByteBuffer.allocate(9).put(3).putLong(value).array()
            is Double -> ByteBuffer.allocate(9).put(4).putDouble(value).array()
            is BigDecimal -> byteArrayOf(5) + value.toString().toByteArray(Charsets.UTF_8)
            is Decimal6f -> ByteBuffer.allocate(9).put(6).putLong(value.unscaledValue()).array()
            is Boolean -> byteArrayOf(7, if (value) 1 else 0)
            else -> throw IllegalArgumentException("A measure value of ${value.javaClass.name} can't be stored: $value")
        }

        fun decode(bytes: ByteBuffer): Any = when (val type = bytes.get().toInt()) {
            // The wrapped array starts at the type byte, so the text begins at offset 1 and runs
            // remaining() bytes.
            1 -> String(bytes.array(), 1, bytes.remaining(), Charsets.UTF_8)
            2 -> bytes.getInt()
            3 -> bytes.getLong()
            4 -> bytes.getDouble()
            // Parsing toString keeps the scale, e.g. 1.50 stays 1.50.
            5 -> BigDecimal(String(bytes.array(), 1, bytes.remaining(), Charsets.UTF_8))
            6 -> Decimal6f.valueOfUnscaled(bytes.getLong())
            // Any non-zero byte reads as true.
            7 -> bytes.get() != 0.toByte()
            else -> throw IllegalStateException("Unknown measure value type $type")
        }
    }
}

/*
 * write emits one tagged value per measure index, and read rebuilds count values by tag. The
 * reader must therefore pass the same measure count, since the stream holds no count of its own.
 * Strings and serialized objects carry an int byte length first, and read returns a read-only view
 * over the decoded array.
 */
package kd.bos.olapServer.backup

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import org.decimal4j.immutable.Decimal6f

/**
 * Byte form of a row's measure values in a backup and in the redo: a tag per value, then the
 * value; undefined (an update's value left as it is) only in the redo.
 */
internal object MeasureValuesCodec {
    fun write(out: DataOutputStream, values: IMeasureValues) {
        for (i in 0 until values.count) {
            // null and undefined are matched by equality before any type check.
            when (val v = values[i]) {
                null -> out.writeByte(0)
                undefined -> out.writeByte(8)
                is Int -> { out.writeByte(1); out.writeInt(v) }
                is Long -> { out.writeByte(2); out.writeLong(v) }
                is Double -> { out.writeByte(3); out.writeDouble(v) }
                is Boolean -> { out.writeByte(4); out.writeBoolean(v) }
                is String -> { out.writeByte(5); writeBytes(out, v.toByteArray(Charsets.UTF_8)) }
                is Decimal6f -> { out.writeByte(6); out.writeLong(v.unscaledValue()) }
                else -> {
                    // Any other type falls back to Java serialization and must be Serializable, or
                    // writeObject throws.
                    val bytes = ByteArrayOutputStream()
                    ObjectOutputStream(bytes).use { it.writeObject(v) }
                    out.writeByte(7)
                    writeBytes(out, bytes.toByteArray())
                }
            }
        }
    }

    fun read(input: DataInputStream, count: Int): IMeasureValues {
        val values = Array(count) {
            // Tags must match the ones write uses: 8 marks undefined, and an unknown tag throws.
            when (val tag = input.readByte().toInt()) {
                0 -> null
                1 -> input.readInt()
                2 -> input.readLong()
                3 -> input.readDouble()
                4 -> input.readBoolean()
                5 -> String(readBytes(input), Charsets.UTF_8)
                // The unscaled long restores the Decimal6f exactly: 1.5 travels as 1500000.
                6 -> Decimal6f.valueOfUnscaled(input.readLong())
                7 -> ObjectInputStream(readBytes(input).inputStream()).use { it.readObject() }
                8 -> undefined
                else -> throw IllegalStateException("Unknown value tag $tag.")
            }
        }
        return object : IMeasureValues {
            override val count: Int get() = values.size
            override fun get(measureIndex: Int): Any? = values[measureIndex]
        }
    }

    /**
     * An int byte count comes first, then the bytes: "ab" becomes 2, then 0x61 0x62.
     */
    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun readBytes(input: DataInputStream): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }
}

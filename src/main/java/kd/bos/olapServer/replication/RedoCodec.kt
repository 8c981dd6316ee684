package kd.bos.olapServer.replication

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Byte form of redo records: type, cube id, then the record's own fields.
 */
internal object RedoCodec {
    fun writeHead(out: DataOutputStream, type: RedoType, cubeId: Int) {
        out.writeByte(type.ordinal)
        out.writeInt(cubeId)
    }

    fun writeKeys(out: DataOutputStream, keys: IDimensionKeys) {
        out.writeInt(keys.count)
        for (i in 0 until keys.count) out.writeInt(keys[i])
    }

    fun writeValues(out: DataOutputStream, values: IMeasureValues) {
        out.writeInt(values.count)
        for (i in 0 until values.count) {
            when (val v = values[i]) {
                undefined -> out.writeByte(0)
                null -> out.writeByte(1)
                is Int -> { out.writeByte(2); out.writeInt(v) }
                is Long -> { out.writeByte(3); out.writeLong(v) }
                is Double -> { out.writeByte(4); out.writeDouble(v) }
                is Boolean -> { out.writeByte(5); out.writeBoolean(v) }
                is String -> { out.writeByte(6); out.writeUTF(v) }
                else -> {
                    val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(v) } }.toByteArray()
                    out.writeByte(7)
                    out.writeInt(bytes.size)
                    out.write(bytes)
                }
            }
        }
    }

    private fun readValues(input: DataInputStream): IMeasureValues {
        val values = Array(input.readInt()) {
            when (input.readByte().toInt()) {
                0 -> undefined
                1 -> null
                2 -> input.readInt()
                3 -> input.readLong()
                4 -> input.readDouble()
                5 -> input.readBoolean()
                6 -> input.readUTF()
                else -> ObjectInputStream(ByteArrayInputStream(readBytes(input))).use { it.readObject() }
            }
        }
        return object : IMeasureValues {
            override val count: Int get() = values.size
            override fun get(measureIndex: Int): Any? = values[measureIndex]
        }
    }

    fun readBytes(input: DataInputStream): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

    fun readRecord(input: DataInputStream): IRedoRecord {
        val type = RedoType.values()[input.readByte().toInt()]
        val cubeId = input.readInt()
        return when (type) {
            RedoType.TRANSTATUS -> RedoDataRecord(type, cubeId, input.readLong(), -1, -1, null, null).also { input.readByte() }
            RedoType.INSERT -> RedoDataRecord(type, cubeId, input.readLong(), input.readInt(), -1,
                    RedoDimensionKeys(IntArray(input.readInt()) { input.readInt() }), readValues(input))
            RedoType.UPDATE -> RedoDataRecord(type, cubeId, input.readLong(), input.readInt(), input.readInt(), null, readValues(input))
            RedoType.METADATA -> DDLRecord(cubeId, CommandTypes.values()[input.readByte().toInt()], input.readUTF(),
                    input.readBoolean(), readBytes(input))
            RedoType.CubeRecover -> CubeRecoverRecord(cubeId, input.readUTF(), readBytes(input))
        }
    }
}

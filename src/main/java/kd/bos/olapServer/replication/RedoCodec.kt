/*
 * Encodes and decodes redo records with Java data streams. Each record starts with its RedoType
 * ordinal as a byte and its cube id as an int. readRecord reads that head, then the fields in the
 * order LocalRedo's add methods wrote them, so the writer and reader must change together. Stored
 * ordinals decode through RedoType and CommandTypes, so reordering their constants changes what
 * old logs mean.
 */
package kd.bos.olapServer.replication

import java.io.DataInputStream
import java.io.DataOutputStream

import kd.bos.olapServer.backup.MeasureValuesCodec
import kd.bos.olapServer.common.CommandTypes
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
        // The count comes first so the reader knows how many ints follow.
        out.writeInt(keys.count)
        for (i in 0 until keys.count) out.writeInt(keys[i])
    }

    fun writeValues(out: DataOutputStream, values: IMeasureValues) {
        out.writeInt(values.count)
        MeasureValuesCodec.write(out, values)
    }

    private fun readValues(input: DataInputStream): IMeasureValues = MeasureValuesCodec.read(input, input.readInt())

    /**
     * An int size, then that many bytes; readFully throws if the stream ends first.
     */
    fun readBytes(input: DataInputStream): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

    fun readRecord(input: DataInputStream): IRedoRecord {
        val type = RedoType.values()[input.readByte().toInt()]
        val cubeId = input.readInt()
        return when (type) {
            // The status byte is read and dropped, so only the transaction id is kept; partition
            // and index are -1.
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

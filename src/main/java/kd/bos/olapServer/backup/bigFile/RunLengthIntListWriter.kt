package kd.bos.olapServer.backup.bigFile

import java.io.Closeable
import java.io.DataOutputStream
import java.io.OutputStream

/**
 * Writes a list of ints as runs: each run is the value then the number of times it repeats, both
 * big-endian ints. A run is written when the value changes, on flush and on close.
 */
class RunLengthIntListWriter(outputStream: OutputStream) : Closeable {
    private val _stream = DataOutputStream(outputStream)
    private var _value = 0
    private var _runLength = 0

    fun write(value: Int) {
        if (_runLength > 0 && (value != _value || _runLength == Int.MAX_VALUE)) {
            writeRun()
        }
        _value = value
        _runLength++
    }

    private fun writeRun() {
        _stream.writeInt(_value)
        _stream.writeInt(_runLength)
        _runLength = 0
    }

    fun flush() {
        if (_runLength > 0) {
            writeRun()
        }
        _stream.flush()
    }

    override fun close() {
        flush()
        _stream.close()
    }
}

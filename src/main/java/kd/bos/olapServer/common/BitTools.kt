package kd.bos.olapServer.common

// Bit helpers; index 0 is the lowest bit.

fun getBit(value: Long, index: Int): Boolean = (value ushr index) and 1L != 0L

fun setTrue(value: Long, index: Int): Long = value or (1L shl index)

fun setFalse(value: Long, index: Int): Long = value and (1L shl index).inv()

fun setFalse(value: Int, index: Int): Int = value and (1 shl index).inv()

/** Reads the short as unsigned: (short)-1 gives 65535. */
fun toIntNoNegative(value: Short): Int = value.toInt() and 0xFFFF

/** Reads the byte as unsigned: (byte)-1 gives 255. */
fun toLongNoNegative(value: Byte): Long = value.toLong() and 0xFFL

/*
 * Pairs a Long value with the hash code and next index given to HashMapEntry.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry

class LongEntry(HashCode: Int, Next: Int, val value: Long) : HashMapEntry(HashCode, Next) {
}

/*
 * Answers emptiness queries over an index space split into 256-slot segments, where each segment
 * holds one run of valid slots that begins after frontEmptyCount empty slots and lasts validCount
 * slots. Single-slot checks read one segment entry into a reused scratch object. Run-length
 * queries walk the segments with valid data from the queried segment onward and count whole
 * 256-slot segments for the gaps between them.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IIndexScanner

internal class MinIndexScanner(private val _indexes: MinBitmapListSegmentFacade) : IIndexScanner {

    /**
     * Scratch entry shared by every isEmptyValue call; each call overwrites its fields.
     */
    private val _tempSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)

    override fun isEmptyValue(index: Int): Boolean {
        val segmentIndex = index / 256
        val entry = _tempSegmentEntry
        _indexes.fillSegmentEntry(segmentIndex, entry)
        // Example: index 600 is slot 88 of segment 2; with frontEmptyCount 80 and validCount 20,
        // real is 8, so the slot is valid.
        val real = (index % 256 - entry.frontEmptyCount)
        return real < 0 || real >= entry.validCount
    }

    /**
     * Returns the length of the empty run starting at index, or 0 when index is valid.
     */
    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        val segmentIndex = index / 256
        val remainder = index % 256

        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        if (!validEntries.next()) {
            val emptyCount = 256 - remainder
            // When no later segment has valid data the total comes out at exactly maxEmptyCount:
            // index 300 with max 1000 gives 212 + (5-2)*256 + 20 = 1000.
            return emptyCount + getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
        }

        if (validEntries.segmentIndex == segmentIndex) {
            var len = validEntries.entry.frontEmptyCount - remainder
            if (len > 0)
                return len
            len += validEntries.entry.validCount
            if (len > 0)
                return 0
            // Index lies past the valid run here, so the run covers the segment tail, any whole
            // empty segments and the next segment's leading gap.
            var emptyCount = 256 - remainder
            if (!validEntries.next()) {
                emptyCount += getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
            } else {
                val endSegmentIndex = validEntries.segmentIndex
                require(endSegmentIndex > segmentIndex)
                // Shifting by 8 multiplies by 256; going from segment 2 to segment 5 adds two
                // whole segments, 512 slots.
                emptyCount += (endSegmentIndex - segmentIndex - 1) shl 8
                emptyCount += validEntries.entry.frontEmptyCount
            }
            return emptyCount
        } else {
            var emptyCount = 256 - remainder
            val endSegmentIndex = validEntries.segmentIndex
            emptyCount += (endSegmentIndex - segmentIndex - 1) shl 8
            emptyCount += validEntries.entry.frontEmptyCount
            return emptyCount
        }
    }

    private fun getToLastEmptyCount(startSegmentIndex: Int, count: Int): Int {
        return ((count / 256) - startSegmentIndex) * 256 + (count % 256)
    }

    /**
     * Counts consecutive valid slots from index, moving on only to an adjacent segment and only
     * when the current one is valid up to slot 255. Example: index 250 in a fully valid segment 0,
     * followed by a segment 1 with 100 valid slots, gives 6 + 100 = 106.
     */
    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        val segmentIndex = index / 256
        val remainder = index % 256

        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        var validCount = 0
        var pre = segmentIndex - 1
        var startInSegment = remainder
        while (validEntries.next() && validEntries.segmentIndex == pre + 1) {
            val entry = validEntries.entry
            val validEnd = entry.validCount + entry.frontEmptyCount
            // For later segments startInSegment is 0, so the run continues only if frontEmptyCount is
            // 0.
            if (startInSegment < entry.frontEmptyCount || startInSegment >= validEnd)
                break
            validCount += validEnd - startInSegment
            if (validEnd < 256)
                break
            if (validCount >= minValidCount)
                return minValidCount
            pre = validEntries.segmentIndex
            startInSegment = 0
        }
        return validCount
    }
}

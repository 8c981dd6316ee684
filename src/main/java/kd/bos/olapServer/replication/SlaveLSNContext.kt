package kd.bos.olapServer.replication

/**
 * Read position of a redo reader: nextReadPage is the LSN of the next page to read, starting at
 * startLSN; endLSN is where reading stops.
 */
class SlaveLSNContext(startLSN: Long, val endLSN: Long) {
    @Volatile
    var nextReadPage: Long = startLSN
}

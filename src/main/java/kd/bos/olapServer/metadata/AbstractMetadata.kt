package kd.bos.olapServer.metadata

/**
 * Base of metadata objects; xId is the id of the stored object they were built from, -1 when none.
 */
abstract class AbstractMetadata(val xId: Int)

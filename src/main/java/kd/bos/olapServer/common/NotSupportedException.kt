package kd.bos.olapServer.common

/**
 * Thrown where an operation is not supported by the object or its current state.
 */
class NotSupportedException(message: String? = null) : RuntimeException(message)

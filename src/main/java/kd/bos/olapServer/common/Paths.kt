package kd.bos.olapServer.common

import java.nio.file.Path

/**
 * Joins path parts with the platform separator.
 */
object Paths {
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)
}

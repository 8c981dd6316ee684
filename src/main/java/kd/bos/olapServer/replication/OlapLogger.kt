package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace
import org.slf4j.Logger

/**
 * Replication log: each message is prefixed with the current status and the OLAP root; messages
 * are built only when their level is enabled.
 */
class OlapLogger(private val logger: Logger, private var olap: OlapWorkspace?, @Volatile var status: ReplicationStatus) {

    fun setOlapWorkspace(olap: OlapWorkspace) {
        this.olap = olap
    }

    private fun format(message: String): String {
        return "[$status] [${olap?.rootPath ?: ""}] $message"
    }

    fun info(message: () -> String) {
        if (logger.isInfoEnabled) {
            logger.info(format(message()))
        }
    }

    fun warn(message: () -> String) {
        if (logger.isWarnEnabled) {
            logger.warn(format(message()))
        }
    }

    fun error(message: () -> String) {
        if (logger.isErrorEnabled) {
            logger.error(format(message()))
        }
    }

    fun error(e: Throwable, message: () -> String) {
        if (logger.isErrorEnabled) {
            logger.error(format(message()), e)
        }
    }
}

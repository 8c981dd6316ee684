package kd.bos.olapServer.storages.plugins

import java.io.Closeable

/**
 * A plugin of an OLAP workspace; it is closed when the workspace closes.
 */
abstract class OlapWorkspacePlugin : Closeable {
    override fun close() {
    }
}

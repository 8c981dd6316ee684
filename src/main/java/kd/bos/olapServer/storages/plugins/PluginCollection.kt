package kd.bos.olapServer.storages.plugins

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The plugins of a workspace, all sharing context. close closes them, the last added first.
 */
class PluginCollection<TPlugin : Closeable, TContext>(val context: TContext)
    : CopyOnWriteArrayList<TPlugin>(), Closeable {

    override fun close() {
        var ex: Exception? = null
        for (plugin in this.asReversed()) {
            try {
                plugin.close()
            } catch (e: Exception) {
                if (ex == null) ex = e else ex.addSuppressed(e)
            }
        }
        clear()
        if (ex != null) throw ex
    }
}

package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.Closeable
import java.io.DataOutputStream
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * One part of a cube backup: all manifests are written first, then all contents in the same order.
 */
interface IBackupItem : Closeable {
    val fileCount: Int

    fun init(parallelTasks: MutableList<() -> Unit>)

    fun check(context: SelectorContext)

    fun writeManifest(stream: DataOutputStream)

    fun writeContent(encoder: Encoder, stream: DataOutputStream)
}

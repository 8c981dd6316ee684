package kd.bos.olapServer.replication

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Restores the OLAP root from a backup taken by replication, then replays its redo. A backup
 * folder holds `total/` (the cubes' backups, index.json and the LSN they were taken at), then one
 * `increment_<startLSN>.redo` per increment (the redo bytes from startLSN on), and `backup.lsn`,
 * the LSN the last backup reached.
 */
class OlapBackupRecover(private val olap: OlapWorkspace, conf: ReplicationConf) {
    fun recovery(backupPath: String) {
        val total = File(backupPath, TOTAL)
        olap.recoveryOlap(total.path)
        val start = File(total, LSN_FILE).readText().trim().toLong()
        val redo = File(olap.rootPath, "recoveryRedo").also { it.deleteRecursively(); it.mkdirs() }
        var lsn = start
        FileOutputStream(File(redo, LocalRedo.FILE_NAME)).use { out ->
            while (true) {
                // An empty increment (nothing written since the backup before it) is the last.
                val increment = File(backupPath, "increment_$lsn.redo").takeIf { it.length() > 0 } ?: break
                increment.inputStream().use { it.copyTo(out) }
                lsn += increment.length()
            }
        }
        ReplicationManager.replayRedo(ControlConfig(0, lsn - start), redo.path)
        redo.deleteRecursively()
    }

    companion object {
        private const val TOTAL = "total"
        private const val LSN_FILE = "backup.lsn"

        /** Backs up every cube of olap, taken at redo position lsn; drops the older increments. */
        fun totalBackup(olap: OlapWorkspace, backupPath: String, lsn: Long) {
            File(backupPath).listFiles { f -> f.name.startsWith("increment_") }?.forEach { it.delete() }
            val total = File(backupPath, TOTAL).also { it.deleteRecursively(); it.mkdirs() }
            olap.backupOlap(total.path)
            File(total, LSN_FILE).writeText(lsn.toString())
            File(backupPath, LSN_FILE).writeText(lsn.toString())
        }

        /** Keeps the redo under redoPath from the last backup's LSN up to end. */
        fun incrementBackup(redoPath: String, backupPath: String, end: Long) {
            val last = File(backupPath, LSN_FILE)
            check(last.exists()) { "No total backup under $backupPath." }
            val start = last.readText().trim().toLong()
            RandomAccessFile(File(redoPath, LocalRedo.FILE_NAME), "r").use { input ->
                FileOutputStream(File(backupPath, "increment_$start.redo")).use { out ->
                    var lsn = start
                    while (lsn < end) lsn += input.channel.transferTo(lsn, end - lsn, out.channel)
                }
            }
            last.writeText(end.toString())
        }
    }
}

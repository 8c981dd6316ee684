package kd.bos.olapServer

import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.OlapWorkspace
import kotlin.system.exitProcess

/**
 * Runs the server on the OLAP root args[0] until it is stopped; replication reads its
 * replication.xml from args[1], the root when left out. A replication start that fails closes the
 * root and ends the process with exit code 1.
 */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: OlapServerKt <olapRoot> [confPath]" }
    val root = args[0]
    val olap = OlapWorkspace(OlapMetadata.ReadFrom(root), root)
    olap.metadata.cubes.forEach { olap.getCubeWorkspace(it.name) }
    olap.startGC()
    try {
        ReplicationManager.init(olap, args.getOrElse(1) { root }, ReplicationContext())
    } catch (ex: Exception) {
        ex.printStackTrace()
        olap.close()
        exitProcess(1)
    }
    Runtime.getRuntime().addShutdownHook(Thread {
        ReplicationManager.close()
        olap.close()
    })
    println("OLAP server started on $root: ${olap.metadata.cubes.joinToString { it.name }}")
    Thread.currentThread().join()
}

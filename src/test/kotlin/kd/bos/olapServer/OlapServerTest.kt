/*
 * Starts the server's main class in child JVMs with three bad replication configurations. It
 * checks that each process ends by itself within the time limit, exits with code 1 and writes the
 * expected error to its output file.
 */
package kd.bos.olapServer

import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer.storages.OlapWorkspaceTest
import kd.bos.olapServer.tools.Res

class OlapServerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun aFailedReplicationStartEndsTheProcess() {
        val root = File(dir, "root").also { it.mkdirs(); OlapWorkspaceTest.writeRoot(it, "Plain") }
        // The child runs on this JVM's own java executable and classpath, with its --add- module
        // flags.
        val java = ProcessHandle.current().info().command().get()
        val flags = ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("--add-") }
        // Holding this socket open keeps its port taken, so a master binding to it fails. down is
        // a port that was released at once, so nothing listens there.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { taken ->
            val down = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
            // both master and slave; the master's port taken; a slave whose master is not up
            for ((master, slave, error) in listOf(Triple(true, true, Res.ReplicationManagerException_2),
                    Triple(true, false, "BindException"), Triple(false, true, "ConnectException"))) {
                // Configurations with slave on point at the closed port; the master-only one
                // points at the taken port.
                val port = if (slave) down else taken.localPort
                val conf = File(dir, "conf$master$slave").also { it.mkdirs() }
                File(conf, "replication.xml").writeText("""<replication><node><vip>127.0.0.1</vip><port>$port</port></node>
                    <master><masterReplication>$master</masterReplication></master><slave><slaveReplication>$slave</slaveReplication></slave></replication>""")
                val process = ProcessBuilder(listOf(java) + flags + listOf("-cp", System.getProperty("java.class.path"),
                        "kd.bos.olapServer.OlapServerKt", root.path, conf.path))
                    .redirectErrorStream(true).redirectOutput(File(conf, "out.txt")).start()
                val ended = process.waitFor(30, TimeUnit.SECONDS)
                // The process is killed either way, and ended then fails the test, named by the
                // configuration directory, if it did not exit within 30 seconds.
                process.destroyForcibly()
                assertTrue(ended, conf.name)
                assertEquals(1, process.exitValue())
                assertTrue(File(conf, "out.txt").readText().contains(error))
            }
        }
    }
}

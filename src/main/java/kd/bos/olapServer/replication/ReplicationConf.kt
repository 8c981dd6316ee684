/*
 * Reads the replication settings from an XML file into node, master and slave parts. read parses
 * the file with the JDK DOM parser and takes the first element of each section and the first
 * element of each name inside it. It converts the text to an int for the port and to booleans for
 * the two flags. checkValid rejects a blank vip or a port that is not positive.
 */
package kd.bos.olapServer.replication

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Settings read from replication.xml:
 * ```
 * <replication>
 *     <node><vip>127.0.0.1</vip><port>9300</port><backupPath>/data/backup</backupPath></node>
 *     <master><masterReplication>true</masterReplication></master>
 *     <slave><slaveReplication>false</slaveReplication></slave>
 * </replication>
 * ```
 * The master serves its redo on port; a slave reaches it at vip:port. A missing element gives "",
 * false or 0.
 */
class ReplicationConf(private val node: Node, private val master: Master, private val slave: Slave) {

    class Node(private val vip: String, val backupPath: String, val port: Int) {
        fun getVip(): String = vip
    }

    class Master(val masterReplication: Boolean)

    class Slave(val slaveReplication: Boolean)

    fun get_node(): Node = node

    fun get_master(): Master = master

    fun get_slave(): Slave = slave

    /** Throws when a setting that replication needs is missing. */
    fun checkValid() {
        require(node.getVip().isNotBlank()) { "replication.xml: node/vip is empty" }
        // A port that is missing or not a number was read as 0, so it fails here.
        require(node.port > 0) { "replication.xml: node/port is missing" }
    }

    companion object {
        fun read(file: File): ReplicationConf {
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
            return ReplicationConf(
                Node(text(root, "node", "vip"), text(root, "node", "backupPath"), text(root, "node", "port").toIntOrNull() ?: 0),
                Master(text(root, "master", "masterReplication").toBoolean()),
                Slave(text(root, "slave", "slaveReplication").toBoolean()))
        }

        private fun text(root: Element, section: String, name: String): String {
            // getElementsByTagName searches all descendants, so a name is found at any depth
            // inside the section.
            val sectionElement = root.getElementsByTagName(section).item(0) as? Element ?: return ""
            return sectionElement.getElementsByTagName(name).item(0)?.textContent?.trim() ?: ""
        }
    }
}

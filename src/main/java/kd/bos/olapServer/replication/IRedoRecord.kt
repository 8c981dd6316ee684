/*
 * Any redo record: its kind and its cube's id.
 */
package kd.bos.olapServer.replication

interface IRedoRecord {
    val redoType: RedoType

    val cubeId: Int
}

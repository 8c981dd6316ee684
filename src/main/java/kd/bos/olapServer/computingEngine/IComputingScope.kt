package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Member

/**
 * The cell being computed: gives the value at the cell moved to another member.
 */
interface IComputingScope {
    /** name is "Dimension.Member", as scripts write it in v('Account.A1'). */
    fun getValue(name: String): Any?

    fun getValue(factor: Factor): Any?

    fun getValue(member: Member): Any?
}

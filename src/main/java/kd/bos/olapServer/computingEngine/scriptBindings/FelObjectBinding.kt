/*
 * Gives the Fel expression engine a variable context over the computing scope. A name that is a
 * member of the collection resolves to that member's current value in the scope; other names fall
 * back to variables stored locally. Writes that use a member's name throw, so a script variable
 * can never hide a member. The scope itself is stored at construction under "__builtin__" so the
 * builtin functions can reach it.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res
import kd.olap.fel.context.FelContext
import kd.olap.fel.context.Var

internal class FelObjectBinding(private val members: MemberCollection?, private val scope: IComputingScope) : FelContext {

    /**
     * Holds only variables set by scripts or by `init`; member values are never stored here.
     */
    private val felVarMap = HashMap<String, Var>()

    init {
        set("__builtin__", scope)

    }

    /**
     * Reads a factor directly from the scope, with no name lookup.
     */
    operator fun get(factor: Factor): Any? {
        return scope.getValue(factor)
    }


    /**
     * Members are checked first. With a null collection or a null name, only the local map is
     * used, and an unknown name gives null.
     */
    override operator fun get(name: String?): Any? {
        if (members != null && name != null) {
            val member = members.tryGet(name)
            if (member != null) {
                return scope.getValue(member)
            }
        }
        return this.felVarMap[name]?.value
    }

    override fun getVar(name: String?): Var? {
        if (members != null && name != null) {
            val member = members.tryGet(name)
            if (member != null) {
                // Builds a new `Var` on each call, holding the value read from the scope at that
                // moment.
                return Var(name, scope.getValue(member))
            }
        }
        return this.felVarMap[name]
    }

    /**
     * A second set with the same name replaces the earlier variable.
     */
    override operator fun set(name: String, value: Any) {
        if (this.members != null && this.members.contains(name)) {
            throw Res.getRuntimeException(Res.felObjectBindingException_1, name)
        }
        val felVar = Var(name, value)
        this.felVarMap.put(name, felVar)
    }

    override fun setVar(variable: Var) {
        if (this.members != null) {
            if (this.members.contains(variable.name)) {
                throw Res.getRuntimeException(Res.felObjectBindingException_1, variable.name)
            }
        }
        this.felVarMap.put(variable.name, variable)
    }


}

// Stand-in for the maker's fork of an expression engine (kd.olap.fel), which cannot be had.
// Only the members our code calls; evaluation is handed on to org.eweb4j:fel.
package kd.olap.fel.context

/** Where a script reads and writes its variables. */
interface FelContext {
    operator fun get(name: String?): Any?

    fun getVar(name: String?): Var?

    operator fun set(name: String, value: Any)

    fun setVar(variable: Var)
}

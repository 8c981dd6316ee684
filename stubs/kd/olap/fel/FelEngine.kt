// Stand-in for the maker's fork of an expression engine (kd.olap.fel), which cannot be had.
// Only the members our code calls; parsing and evaluation are handed on to org.eweb4j:fel
// (com.greenpineyu.fel).
package kd.olap.fel

import com.greenpineyu.fel.FelEngineImpl
import com.greenpineyu.fel.parser.FelNode
import kd.olap.fel.context.FelContext
import kd.olap.fel.context.Var
import kd.olap.fel.function.CommonFunction
import com.greenpineyu.fel.context.FelContext as OpenFelContext
import com.greenpineyu.fel.context.Var as OpenVar
import com.greenpineyu.fel.function.CommonFunction as OpenCommonFunction

class FelEngine {
    private val _engine = FelEngineImpl()

    fun addFun(function: CommonFunction) {
        _engine.addFun(FunctionAdapter(function))
    }

    /** Evaluates the expression; names and functions see the given context. */
    fun eval(expression: String, context: FelContext): Any? =
        _engine.eval(expression, ContextAdapter(context))

    private class ContextAdapter(val inner: FelContext) : OpenFelContext {
        override fun get(name: String?): Any? = inner[name]

        override fun set(name: String, value: Any) {
            inner[name] = value
        }

        override fun getVar(name: String?): OpenVar? = inner.getVar(name)?.let { OpenVar(it.name, it.value) }

        override fun setVar(variable: OpenVar) {
            inner.setVar(Var(variable.name, variable.value))
        }
    }

    private class FunctionAdapter(private val function: CommonFunction) : OpenCommonFunction() {
        override fun getName(): String = function.getName()

        override fun call(node: FelNode, context: OpenFelContext): Any? {
            // The open engine gives null, not an empty array, for a call without arguments.
            @Suppress("UNCHECKED_CAST")
            val arguments = (evalArgs(node, context) ?: arrayOf()) as Array<Any>
            return function.call(arguments, (context as ContextAdapter).inner)
        }

        // Only reached through call(Object[]), which the engine does not use when it interprets.
        override fun call(arguments: Array<Any?>): Any? = throw UnsupportedOperationException()
    }
}

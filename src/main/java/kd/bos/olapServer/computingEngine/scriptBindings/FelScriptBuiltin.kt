/*
 * Defines the functions that Fel scripts can call and adds them to an engine through
 * `registerFunctions`, which must run before scripts use these names. `value` and its alias `v`
 * read a value by string name from the computing scope, which they take from the context's
 * "__builtin__" entry. The other functions only check how many arguments they got, convert a
 * digits argument where there is one, and pass the work to `ScriptBuiltin`. A wrong argument count
 * throws the exception built by `Res.getNullPointerException` with the function's signature in the
 * message.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.tools.Res
import kd.olap.fel.FelEngine
import kd.olap.fel.context.FelContext
import kd.olap.fel.function.CommonFunction

object FelScriptBuiltin {
    fun registerFunctions(engine: FelEngine) {
        engine.addFun(valueFun);
        engine.addFun(vFun);

        engine.addFun(decimalFun);
        engine.addFun(absFun);
        engine.addFun(isEmptyFun);
        engine.addFun(roundFun);
        engine.addFun(divFun);
    }

    private val valueFun = object : CommonFunction() {
        override fun getName(): String {
            return "value"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any? {
            // The cast fails unless the context holds an `IComputingScope` under "__builtin__", as
            // `FelObjectBinding` sets up.
            val scope = context["__builtin__"] as IComputingScope
            return valueFel(scope, arguments)
        }
    }

    /**
     * The checks run in order: a missing or null first argument, then extra arguments, then the
     * type. So `value("A", 1)` fails on the count and `value(5)` fails on the type.
     */
    private fun valueFel(scope: IComputingScope, arguments: Array<Any>): Any? {
        if (arguments.isNullOrEmpty() || arguments[0] == null) {
            throw Res.getNullPointerException(Res.scriptBuiltinException_1, "value(v : object) : object")
        }
        if (arguments.size > 1) {
            throw Res.getRuntimeException(Res.scriptBuiltException_2, "value")
        }
        if (arguments[0] !is String) {
            throw Res.getRuntimeException(Res.scriptBuiltException_3, "value", 1, "string")
        }
        return scope.getValue(arguments.get(0) as String)
    }

    /**
     * Shares `valueFel` with `value`, so both behave the same.
     */
    private val vFun = object : CommonFunction() {
        override fun getName(): String {
            return "v"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any? {
            val scope = context["__builtin__"] as IComputingScope
            return valueFel(scope, arguments)
        }
    }

    private val decimalFun = object : CommonFunction() {
        override fun getName(): String {
            return "decimal"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any {
            // Only the count is checked here; the type of the value is left to
            // `ScriptBuiltin.decimal`.
            if (arguments.size != 1) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "decimal(value: object): object")
            }
            return ScriptBuiltin.decimal(arguments[0])
        }
    }

    private val absFun = object : CommonFunction() {
        override fun getName(): String {
            return "abs"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any? {
            if (arguments.size != 1) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "abs(value: object): object")
            }
            return ScriptBuiltin.abs(arguments[0])
        }
    }

    private val isEmptyFun = object : CommonFunction() {
        override fun getName(): String {
            return "isEmpty"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any {
            if (arguments.size != 1) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "isEmpty(value : object) : bool")
            }
            return ScriptBuiltin.isEmpty(arguments[0])
        }
    }

    private val roundFun = object : CommonFunction() {
        override fun getName(): String {
            return "round"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any? {
            if (arguments.size != 2) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "round(value : object, digits : int) : object")
            }
            // Digits may be an `Int`, or any `Number` cut down by `toInt()`, so 2.9 becomes 2;
            // anything else throws, naming argument 2 as int.
            return ScriptBuiltin.round(arguments[0], arguments[1] as? Int ?: (arguments[1] as? Number)?.toInt() ?: throw Res.getRuntimeException(Res.scriptBuiltException_3, "round", 2, "int"))
        }
    }

    private val divFun = object : CommonFunction() {
        override fun getName(): String {
            return "div"
        }

        override fun call(arguments: Array<Any>, context: FelContext): Any? {
            // With three arguments, no digits are passed. A fourth argument is converted the same
            // way as in `round`, and an error names argument 4.
            if (arguments.size != 3 && arguments.size != 4) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object")
            }
            return if (arguments.size == 4) ScriptBuiltin.div(arguments[0], arguments[1],
                    arguments[2], arguments[3] as? Int ?: (arguments[3] as? Number)?.toInt() ?: throw Res.getRuntimeException(Res.scriptBuiltException_3, "div", 4, "int"))
            else ScriptBuiltin.div(arguments[0], arguments[1],
                    arguments[2])
        }
    }
}

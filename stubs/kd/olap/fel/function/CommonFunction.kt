// Stand-in for the maker's fork of an expression engine (kd.olap.fel), which cannot be had.
// Only the members our code calls; evaluation is handed on to org.eweb4j:fel.
package kd.olap.fel.function

import kd.olap.fel.context.FelContext

/** A function scripts can call by name; arguments arrive evaluated. */
abstract class CommonFunction {
    abstract fun getName(): String

    abstract fun call(arguments: Array<Any>, context: FelContext): Any?
}

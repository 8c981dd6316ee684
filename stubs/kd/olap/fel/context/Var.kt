// Stand-in for the maker's fork of an expression engine (kd.olap.fel), which cannot be had.
// Only the members our code calls; evaluation is handed on to org.eweb4j:fel.
package kd.olap.fel.context

/** A named script variable. */
class Var(val name: String, val value: Any?)

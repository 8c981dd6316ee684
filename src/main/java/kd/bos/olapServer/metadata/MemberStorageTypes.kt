package kd.bos.olapServer.metadata

/**
 * How a member's values are kept: stored, or computed on read from its expression.
 */
enum class MemberStorageTypes {
    Store,
    DynamicCalc;

    val isDynamicCalc: Boolean
        get() = this == DynamicCalc
}

package kd.bos.olapServer.metadata

/**
 * A metadata object that can also be found by any of its aliases.
 */
interface IAliasedItem {
    val aliases: Collection<String>
}

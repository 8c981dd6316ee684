/*
 * An entry list type for chained hash maps; it adds nothing to IImmutableList.
 */
package kd.bos.olapServer.collections

interface IImmutableListHashMapEntry : IImmutableList<HashMapEntry>

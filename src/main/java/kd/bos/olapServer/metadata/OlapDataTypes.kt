package kd.bos.olapServer.metadata

/**
 * Data type of a measure; the constant names are the values cube.json uses ("dataType": "object").
 */
@Suppress("EnumEntryName")
enum class OlapDataTypes {
    `object`
}

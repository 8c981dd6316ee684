package kd.bos.olapServer.common

/**
 * Kinds of metadata change passed to OlapWorkspace.updateMetadata.
 */
enum class CommandTypes {
    create,
    alter,
    drop,
    repair
}

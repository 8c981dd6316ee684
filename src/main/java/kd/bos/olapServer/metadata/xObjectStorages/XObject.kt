package kd.bos.olapServer.metadata.xObjectStorages

/**
 * One stored metadata object, found in its session by key. value is its content: the JsonNode read
 * from storage, or the builder that took it over (see CubeBuilder), written back as JSON on save.
 */
class XObject(val id: Int, val key: String) {
    var session: XObjectSession? = null
        internal set

    var value: Any? = null
}

package kd.bos.olapServer.metadata

/**
 * The cubes of an OLAP root, found by name (case-insensitive) or by id.
 */
class CubeCollection(elements: Array<CubeInfo>) : ArrayMetadataCollection<CubeInfo>(elements) {

    private val _idMap = elements.associateBy { it.id }

    override fun getParentName() = "Olap"

    fun tryGetCubeNameById(id: Int): String? = _idMap[id]?.name

    fun getCubeNameById(id: Int): String =
        tryGetCubeNameById(id) ?: throw NoSuchElementException("Olap has no cube with id $id")
}

package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage

/**
 * The metadata of one cube, kept in the files fileNames inside the cube folder.
 */
interface IMetadataDatabase : Closeable {
    /**
     * Names of the database's files, relative to the cube folder.
     */
    val fileNames: Array<String>

    /**
     * Opens the metadata for change; the caller must close the context.
     */
    fun createWriterContext(): IMetadataWriterContext

    fun build(): Cube

    /**
     * Copies the database's files into the folder targetPath.
     */
    fun copyTo(targetPath: String)

    companion object {
        /**
         * The metadata database of the cube folder cubePath (cube.metaB, cube.metaE, cube.metaH),
         * created from its cube.json on first use. A cube.json naming a newer metadata version is
         * refused.
         */
        fun readFrom(cubePath: String): IMetadataDatabase {
            File(cubePath, "cube.json").takeIf { it.isFile }?.let { MetadataDatabase.checkMetadataVersionFromCubeJson(it) }
            return object : MetadataDatabase(cubePath) {
                override val fileNames = arrayOf("cube.metaB", "cube.metaE", "cube.metaH")

                override fun open(isReadonly: Boolean) = XObjectStorage(path, isReadonly)

                override fun existDatabase() = File(path, "cube.metaE").exists()

                override fun createDatabaseCore(existCubeBuilder: CubeBuilder?) {
                    val builder = requireNotNull(existCubeBuilder) { "$path has no cube.json." }
                    open(false).use { it.createSession().apply { addObjectOnOpen(builder.x) }.save() }
                }
            }
        }
    }
}

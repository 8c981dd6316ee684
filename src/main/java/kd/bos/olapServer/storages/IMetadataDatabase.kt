package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext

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
         * created from its cube.json on first use.
         */
        fun readFrom(cubePath: String): IMetadataDatabase {
            TODO("#4")
        }
    }
}

/*
 * Checks CubeTool's command-line entry. downgradeMetadata removes the cube.metaB, metaE and metaH
 * files, yet the cube reopens with the same names, member ids, measures and partition dimensions.
 * An unknown command is refused with IllegalArgumentException. The first CubeWorkspace open
 * creates the files that the downgrade then removes.
 */
package kd.bos.olapServer.tools

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspaceTest

class CubeToolTest {
    @TempDir
    lateinit var root: File

    /**
     * Captures name, member names and ids per dimension, measure names and partition dimensions,
     * so equality means the same cube.
     */
    private fun describe(cube: Cube) = listOf(cube.name, cube.dimensions.map { d -> d.name to d.members.map { it.name to it.ID } },
        cube.measures.map { it.name }, cube.partition?.dimensions?.map { it.name })

    @Test
    fun downgradedMetadataOpensToTheSameCube() {
        OlapWorkspaceTest.writeRoot(root, "Sales")
        val path = File(root, "Sales").path
        val before = CubeWorkspace(path).use { describe(it.metadata) }

        CubeTool.main(arrayOf("downgradeMetadata", path))
        for (name in listOf("cube.metaB", "cube.metaE", "cube.metaH")) {
            assertFalse(File(path, name).exists(), name)
        }
        assertEquals(before, CubeWorkspace(path).use { describe(it.metadata) })
    }

    @Test
    fun refusesUnknownCommands() {
        assertThrows(IllegalArgumentException::class.java) { CubeTool.main(arrayOf("upgrade")) }
    }
}

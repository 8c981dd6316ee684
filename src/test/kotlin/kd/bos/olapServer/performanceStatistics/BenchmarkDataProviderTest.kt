/*
 * Opens `BenchmarkDataProvider` on a temporary root, checks the sizes of the cube, workspaces and
 * command lists it builds, and checks that closing it leaves the root empty.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BenchmarkDataProviderTest {
    @TempDir
    lateinit var root: File

    @Test
    fun buildsCommandsAndLeavesNothingBehind() {
        // `use` closes the provider at the end of the block, before the emptiness check.
        BenchmarkDataProvider(root.path).use {
            assertEquals(13, it.cube.dimensions.count)
            assertEquals(60, it.cubeWorkspace.subWorkspaces.asSequence().count())
            assertEquals(50, it.selectCommandInfos.size)
            assertEquals(5, it.computingCommandInfos.size)
            assertEquals(3, it.computingFelCommandInfos.size)
        }
        // After close, nothing remains under the root.
        assertEquals(emptyList<String>(), root.list()!!.toList())
    }
}

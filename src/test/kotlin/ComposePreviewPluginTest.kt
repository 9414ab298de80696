/*
 * Checks the task graph that applying the plugin by id creates on the sample. The local helper
 * lists the names of a task's direct dependencies, and each assertion requires specific names to
 * be among them.
 */
package ee.alnera.composeai.plugin

import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ComposePreviewPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the plugin applied by id registers the desktop tasks with their dependencies`() {
        val project = sample(dir)
        // Resolves the dependencies of the named task only; dependencies further down the chain
        // are not included.
        fun dependencies(name: String) =
            project.tasks.getByName(name).let { task -> task.taskDependencies.getDependencies(task).map { it.name } }
        assertTrue(dependencies("composePreviewDiscover").contains("compileJava"))
        assertTrue(
            dependencies("composePreviewRender")
                .containsAll(listOf("composePreviewDiscover", "composePreviewValidateRenderClasspath", "processResources")),
        )
        assertTrue(
            dependencies("composePreviewDaemonStart")
                .containsAll(listOf("composePreviewValidateDaemonClasspath", "processResources")),
        )
        // The bundle needs the discovered manifest to select previews.
        assertTrue(dependencies("composePreviewBundle").contains("composePreviewDiscover"))
    }
}

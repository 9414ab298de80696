/*
 * Tests the preview daemon's inputs. The first test runs the launch-file task on the sample and
 * reads back the written JSON. The second test follows the trace flag provider as plugins are
 * applied and switched off. The third test calls `CheapSignalFiles.collect` on a root and child
 * project made with `ProjectBuilder`.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.sample.SampleRunner
import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DaemonTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the launch file holds the daemon settings, the classpath in order and the module's own class dirs`() {
        SampleRunner.run(sample(dir), "composePreviewDaemonStart")
        val launch = File(dir, "build/compose-previews/daemon-launch.json").json()
        // The sample sets 768, 20 and true, which differ from the `DaemonSpec` defaults of 1024
        // and 50, so the values prove the block is read.
        assertEquals(listOf(768, 20, true, listOf("-Xmx768m")), listOf("maxHeapMb", "maxRendersPerSandbox", "warmSpare", "jvmArgs").map { launch[it] })
        val build = File(dir, "build").absolutePath
        val classpath = launch["classpath"] as List<*>
        // Order matters: a `test-classes` folder comes first, then the module's class and resource
        // folders, then the dependency jar.
        assertEquals(
            listOf("test-classes", "$build/classes/java/main", "$build/resources/main", "ui-tooling-preview-desktop-1.10.0.jar"),
            listOf(File(classpath[0].toString()).name, classpath[1], classpath[2], File(classpath[3].toString()).name),
        )
        val properties = launch["systemProperties"] as Map<*, *>
        // The folders are joined with `File.pathSeparator`, which is ":" on Unix and ";" on
        // Windows.
        assertEquals("$build/classes/java/main${File.pathSeparator}$build/resources/main", properties["composeai.daemon.userClassDirs"])
        // The sample has only a module `build.gradle`, so that is the single signal file.
        assertEquals(File(dir, "build.gradle").absolutePath, properties["composeai.daemon.cheapSignalFiles"])
        // Written as the string "false" because the trace plugin is not applied to the sample.
        assertEquals("false", properties["composeai.daemon.perfettoTrace"])
    }

    @Test
    fun `perfetto trace is on only while the trace plugin is applied and enabled`() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("ee.alnera.composeai.preview")
        val extension = project.extensions.getByType(PreviewExtension::class.java)
        // The provider is evaluated on each `get()`, so later plugin and extension changes show up
        // without creating it again.
        val trace = AndroidPreviewSupport.resolveComposeAiTraceEnabled(project, extension)
        assertEquals(false, trace.get())
        project.pluginManager.apply("ee.alnera.composeai.trace-preview")
        assertEquals(true, trace.get())
        project.extensions.getByType(ComposeAiTracePreviewExtension::class.java).enabled.set(false)
        assertEquals(false, trace.get())
    }

    @Test
    fun `cheap signal files are the root's and the module's existing build files, in order`() {
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        val module = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(File(dir, "app")).build()
        // The root `build.gradle` and `local.properties` are never created as files, so they must
        // not be listed.
        listOf("app/build.gradle.kts", "gradle.properties", "settings.gradle", "gradle/libs.versions.toml")
            .forEach { File(dir, it).apply { parentFile.mkdirs() }.writeText("") }
        // Created as a folder, so a path that exists but is not a regular file must be left out.
        File(dir, "local.properties").mkdirs()
        // Expected order: version catalog, settings, root properties, then the module's build
        // file.
        assertEquals(
            listOf("gradle/libs.versions.toml", "settings.gradle", "gradle.properties", "app/build.gradle.kts").map { File(dir, it) },
            CheapSignalFiles.collect(module),
        )
    }
}

/*
 * Tests the Android side of the plugin against a copy of the sample project with the `android`
 * property set. The tests cover resource discovery output, `robolectric.properties`, and how the
 * render `Test` tasks are configured. They also cover the validation that requires the unit-test
 * config, and the XR composite step. Some tests run tasks through `SampleRunner`. Others call a
 * task's actions or the action classes directly, so the step under test runs without the rest of
 * the build.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.sample.SampleRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.GradleException
import org.gradle.api.tasks.testing.Test as TestTask
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AndroidTest {
    @TempDir
    lateinit var dir: File

    /**
     * Resolved against the test JVM's working directory, then passed as the
     * `composePreview.xrCompositeBinary` property. When this binary runs, a `composite.png`
     * appears beside each scene.
     */
    private val xrComposite = File("stubs/xr-composite").absolutePath

    @Test
    fun `resource discovery lists the previewable XML resources and robolectric properties are written`() {
        val project = sample(dir, "android" to "true")
        SampleRunner.run(project, "composePreviewDiscoverAndroidResources")
        // An unqualified folder gives an empty qualifier, and `layout-land` gives type "layout"
        // with qualifier "land".
        assertEquals(
            listOf(
                mapOf("type" to "drawable", "name" to "dot", "qualifier" to "", "path" to "drawable/dot.xml"),
                mapOf("type" to "layout", "name" to "card", "qualifier" to "land", "path" to "layout-land/card.xml"),
            ),
            File(dir, "build/compose-previews/resources.json").json()["resources"],
        )
        SampleRunner.run(project, "composePreviewGenerateRobolectricProperties")
        // Checks the exact text: the fixed SDK level 34 followed by a newline.
        assertEquals("sdk=34\n", File(dir, "build/generated/composePreview/robolectric/robolectric.properties").readText())
    }

    @Test
    fun `the render tests carry their classpath, filter, JVM arguments, system properties and dependencies`() {
        val project = sample(dir, "android" to "true")
        // Each entry lists the test class the task is limited to, the system property that points
        // at its manifest, and the discovery task it must depend on.
        val expected = mapOf(
            "composePreviewRenderAndroidResources" to listOf("ResourcePreviewRenderTest", "composeai.resources.manifest", "composePreviewDiscoverAndroidResources"),
            "composePreviewRenderXr" to listOf("XrSubspaceRenderTest", "composeai.render.manifest", "composePreviewDiscover"),
        )
        expected.forEach { (name, values) ->
            val (testClass, manifestProperty, discover) = values
            val test = project.tasks.getByName(name) as TestTask
            // Only this one compiled test class runs in the task.
            assertEquals(setOf("**/$testClass.class"), test.includes)
            assertTrue(test.classpath.files.containsAll(listOf(File(dir, "build/generated/composePreview/robolectric"), File(dir, "build/intermediates/unit_test_config_directory/debugUnitTest"))))
            assertTrue("--add-opens=java.base/java.lang=ALL-UNNAMED" in test.allJvmArgs)
            // The manifest property must point inside the `build/compose-previews` output root.
            assertTrue(test.systemProperties[manifestProperty].toString().startsWith(File(dir, "build/compose-previews").absolutePath))
            assertTrue(
                test.taskDependencies.getDependencies(test).map { it.name }.containsAll(
                    listOf("processDebugResources", "generateDebugUnitTestConfig", "composePreviewGenerateRobolectricProperties", discover),
                ),
            )
        }
        // Renderer class dirs that the resolved classpath does not hold are put on the classpath too.
        val classes = File(dir, "renderer-classes")
        // A fresh `Test` task shows what the action itself adds, with nothing contributed by the
        // plugin's own configuration.
        val render = project.tasks.create("renderResources", TestTask::class.java)
        ResourcePreviewTestAction(
            project, "Debug", project.files(classes), project.files(), project.provider { "manifest" }, project.provider { "out" },
            project.layout.buildDirectory.dir("out"), project.tasks.named("composePreviewGenerateRobolectricProperties", GenerateRobolectricPropertiesTask::class.java), false,
        ).execute(render)
        assertTrue(classes in render.classpath.files)
    }

    @Test
    fun `validation asks for the Android resources until test_config properties is on the classpath`() {
        val project = sample(dir, "android" to "true")
        val test = project.tasks.getByName("composePreviewRenderAndroidResources") as TestTask
        // Before `generateDebugUnitTestConfig` has run, the first action fails, and its message
        // names the DSL setting to turn on.
        val failure = assertThrows<GradleException> { test.actions.first().execute(test) }
        assertTrue(failure.message!!.contains("testOptions.unitTests.isIncludeAndroidResources = true"))
        SampleRunner.run(project, "generateDebugUnitTestConfig")
        // After the config has been generated, the same action passes.
        test.actions.first().execute(test)
        val jar = File(dir, "config.jar")
        // The jar holds only the entry name with empty content; that is enough for the check to
        // accept it.
        ZipOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry("com/android/tools/test_config.properties")) }
        AndroidPreviewClasspath.validateApplicationOnClasspath(setOf(jar))
        // A plain file without the entry is rejected.
        assertThrows<GradleException> { AndroidPreviewClasspath.validateApplicationOnClasspath(setOf(File(dir, "build.gradle"))) }
    }

    @Test
    fun `the XR task's doLast bakes a composite still beside each scene`() {
        val project = sample(dir, "android" to "true", "composePreview.xrCompositeBinary" to xrComposite)
        val scenes = listOf("a", "b").map { File(dir, "build/compose-previews/renders/xr/$it/scene.json") }
        // Each scene file names its own folder, so the two inputs differ.
        scenes.forEach { it.apply { parentFile.mkdirs() }.writeText("{\"scene\":\"${it.parentFile.name}\"}") }
        val test = project.tasks.getByName("composePreviewRenderXr") as TestTask
        // The last action is the XR task's `doLast`, run here without rendering any scenes.
        test.actions.last().execute(test)
        scenes.forEach { assertTrue(File(it.parentFile, "composite.png").isFile) }
    }

    @Test
    fun `xr-composite is skipped without a binary or a renders dir, and a failing run bakes nothing`() {
        val project = sample(dir)
        File(dir, "renders/a/scene.json").apply { parentFile.mkdirs() }.writeText("{}")
        val task = project.tasks.create("xr")
        // Builds the action from a binary path, a renders folder under the project and a third
        // provider that is always null, then runs it on an empty task.
        fun composite(binary: String?, rendersDir: String = "renders") =
            XrCompositeAction(project.provider { binary }, project.provider { project.layout.projectDirectory.dir(rendersDir) }, project.provider { null })
                .execute(task)
        // The next four calls all finish without throwing: no binary, a binary path that does not
        // exist, a renders folder that does not exist, and a binary that exits non-zero.
        composite(null)
        composite(File(dir, "missing").path)
        composite(xrComposite, rendersDir = "absent")
        composite("/bin/false")
        // None of those four calls may leave a composite behind.
        assertFalse(File(dir, "renders/a/composite.png").exists())
        composite(xrComposite)
        assertTrue(File(dir, "renders/a/composite.png").isFile)
    }
}

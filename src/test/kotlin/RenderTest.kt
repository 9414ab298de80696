/*
 * Tests the desktop render path on the sample. It checks the order of executed tasks, the PNG size
 * of each preview, the `enabled` switch and the duplicate-version guard, both through the task and
 * through `versionConflicts`. It also checks bytecode discovery of `@Preview` methods on
 * `PreviewFixtures` and how ids are made unique.
 */
package ee.alnera.composeai.plugin

import androidx.compose.ui.tooling.preview.Preview
import ee.alnera.composeai.sample.SampleRunner
import java.io.File
import javax.imageio.ImageIO
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RenderTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `render writes one PNG per discovered preview at its size`() {
        val ran = SampleRunner.run(sample(dir), "composePreviewRender")
        // `run` returns the executed task paths in order, so discovery and the classpath guard
        // both run before rendering.
        assertEquals(listOf(":composePreviewDiscover", ":composePreviewValidateRenderClasspath", ":composePreviewRender"), ran)
        @Suppress("UNCHECKED_CAST")
        val previews = File(dir, "build/compose-previews/previews.json").json()["previews"] as List<Map<String, Any>>
        assertEquals(listOf("greeting", "avatar"), previews.map { it["methodName"] })
        previews.forEach { preview ->
            val image = ImageIO.read(File(dir, "build/compose-previews/renders/${preview["id"]}.png"))
            // One dp is one pixel, so the image's width and height must equal the preview's
            // `widthDp` and `heightDp`.
            assertEquals(listOf(preview["widthDp"], preview["heightDp"]), listOf(image.width, image.height))
        }
    }

    @Test
    fun `render is skipped when the extension is disabled`() {
        val project = sample(dir)
        // Set after the project is loaded but before the run, which the execution-time only-if
        // check still sees.
        project.extensions.getByType(PreviewExtension::class.java).enabled.set(false)
        assertFalse(":composePreviewRender" in SampleRunner.run(project, "composePreviewRender"))
        // The skip happens before the action's `mkdirs`, so the renders folder is never created.
        assertFalse(File(dir, "build/compose-previews/renders").exists())
    }

    @Test
    fun `the render guard fails naming a library that is there in two versions`() {
        val project = sample(dir)
        val jars = listOf("lib-1.0.jar", "lib-2.0.jar").map { File(dir, it).apply { writeText("") } }
        // Both jars are empty; the guard looks only at file names.
        project.dependencies.add("composePreviewRenderer", project.files(jars))
        val failure = assertThrows<GradleException> { SampleRunner.run(project, "composePreviewRender") }
        assertTrue(failure.message!!.contains("desktop preview classpath") && failure.message!!.contains("lib 1.0 and 2.0"))
    }

    @Test
    fun `the guard flags only one name in several versions`() {
        // Traced through the pattern: "lib" has 1.0 and 2.0. The lazy name makes the stdlib jars
        // "kotlin-stdlib" and "kotlin-stdlib-jdk8", which are different libraries. The two "same"
        // entries collapse to one version through `distinct`. "classes" does not match the
        // pattern, and "guava" has the single version "31.1-jre".
        val names = listOf(
            "lib-1.0.jar", "lib-2.0.jar", "kotlin-stdlib-1.9.0.jar", "kotlin-stdlib-jdk8-1.8.0.jar",
            "same-1.0.jar", "same-1.0.jar", "classes", "guava-31.1-jre.jar",
        )
        assertEquals(mapOf("lib" to listOf("1.0", "2.0")), ValidateComposePreviewClasspathTask.versionConflicts(names))
    }

    @Test
    fun `discovery lists each Preview annotation with what it sets, repeats included, and no other method`() {
        // Reads the compiled fixture class from the test classpath, next to the test class's own
        // package.
        val bytes = PreviewFixtures::class.java.getResourceAsStream("PreviewFixtures.class")!!.readBytes()
        // Removes the class name so that only what each annotation sets is compared.
        val found = DiscoverPreviewsTask.scanClass(bytes).map { it - "className" }
        assertEquals(
            setOf(
                mapOf("methodName" to "repeated", "name" to "Light", "widthDp" to 100),
                mapOf("methodName" to "repeated", "name" to "Dark"),
                mapOf("methodName" to "plain"),
            ),
            found.toSet(),
        )
        // The set comparison would hide a duplicate entry, so the exact count is checked as well.
        assertEquals(3, found.size)
        // A repeated class and method gets "_2" appended, and a preview name is appended with its
        // spaces turned into underscores.
        assertEquals(
            listOf("a.B.f", "a.B.f_2", "a.B.f.My_name"),
            DiscoverPreviewsTask.withIds(
                listOf(mapOf("className" to "a.B", "methodName" to "f"), mapOf("className" to "a.B", "methodName" to "f"),
                    mapOf("className" to "a.B", "methodName" to "f", "name" to "My name")),
            ).map { it["id"] },
        )
    }
}

class PreviewFixtures {
    @Preview(name = "Light", widthDp = 100)
    @Preview(name = "Dark")
    fun repeated() = Unit

    @Preview
    fun plain() = Unit

    fun helper() = Unit
}

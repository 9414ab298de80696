/*
 * Tests `composePreviewBundle`, whose `sample-previews.png` is one file read two ways. It starts
 * with the PNG bytes of the first selected render, so it displays as an image. A zip follows,
 * which `ZipFile` still opens because a zip is located from its end. Two tests run the real render
 * and bundle tasks on the sample, varying the selection and dependency-embedding properties. The
 * last test checks how artifacts are turned into coordinates and types, using proxy-based
 * identifier objects.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.sample.SampleRunner
import groovy.json.JsonSlurper
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.artifacts.component.ComponentArtifactIdentifier
import org.gradle.api.artifacts.component.ComponentIdentifier
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BundleTest {
    @TempDir
    lateinit var dir: File

    /**
     * Preview ids take the form `package.Class.method.Name`.
     */
    private val greeting = "sample.Cards.greeting.Greeting"
    private val avatar = "sample.Cards.avatar.Avatar"
    private val jar = "ui-tooling-preview-desktop-1.10.0.jar"

    /**
     * Renders first so the bundle has PNGs to pack. The caller must close the returned `ZipFile`.
     */
    private fun bundle(vararg properties: Pair<String, Any>): ZipFile {
        val project = sample(dir, *properties)
        SampleRunner.run(project, "composePreviewRender")
        SampleRunner.run(project, "composePreviewBundle")
        return ZipFile(File(dir, "build/compose-previews/sample-previews.png"))
    }

    /**
     * Parses one zip entry as a JSON object.
     */
    private fun ZipFile.json(name: String) = JsonSlurper().parse(getInputStream(getEntry(name))) as Map<*, *>

    @Test
    fun `the bundle is the first render's PNG followed by a zip of the previews, classes and coordinates`() {
        bundle().use { zip ->
            val render = File(dir, "build/compose-previews/renders/$greeting.png").readBytes()
            // `copyOf(render.size)` keeps only the bundle's first bytes; for a render of 1,000
            // bytes, the bundle's first 1,000 bytes must match it exactly.
            assertArrayEquals(render, File(zip.name).readBytes().copyOf(render.size))
            assertEquals(
                setOf("previews.json", "renders/$greeting.png", "renders/$avatar.png", "classes/sample/Cards.class", "dependencies.json", "bundle.json"),
                zip.entries().asSequence().map { it.name }.toSet(),
            )
            // By default, jars are listed by file name with a `maven:group:module:version:type`
            // coordinate instead of being packed.
            assertEquals(mapOf(jar to "maven:org.jetbrains.compose.ui:ui-tooling-preview-desktop:1.10.0:jar"), zip.json("dependencies.json"))
            assertEquals(listOf(greeting, avatar), zip.json("bundle.json")["previewIds"])
        }
    }

    @Test
    fun `previewIds selects the previews and embedDeps packs the jars instead of their coordinates`() {
        // The selection keeps only the avatar preview, and `embedDeps` packs the jar files
        // themselves.
        bundle("composePreview.bundle.previewIds" to avatar, "composePreview.bundle.embedDeps" to "true").use { zip ->
            val names = zip.entries().asSequence().map { it.name }.toSet()
            // Embedding replaces `dependencies.json` with a `deps/` folder, and the unselected
            // greeting render is left out.
            assertTrue("deps/$jar" in names && "dependencies.json" !in names && "renders/$greeting.png" !in names)
            assertEquals(listOf(avatar), (zip.json("previews.json")["previews"] as List<*>).map { (it as Map<*, *>)["id"] })
            val render = File(dir, "build/compose-previews/renders/$avatar.png").readBytes()
            // The image prefix is now the avatar's, because it is the first selected preview.
            assertArrayEquals(render, File(zip.name).readBytes().copyOf(render.size))
        }
    }

    /**
     * A resolved artifact that answers only its file and its component identifier.
     */
    private fun artifact(file: String, component: ComponentIdentifier): ResolvedArtifactResult =
        fake("getFile" to File(file), "getId" to fake<ComponentArtifactIdentifier>("getComponentIdentifier" to component))

    @Test
    fun `coordinates name module, project and other components, and types default to jar`() {
        val aar = fake<ModuleComponentIdentifier>("getGroup" to "g", "getModule" to "ui", "getVersion" to "1.0", "getDisplayName" to "g:ui:1.0")
        val plain = fake<ModuleComponentIdentifier>("getGroup" to "g", "getModule" to "core", "getVersion" to "2.0", "getDisplayName" to "g:core:2.0")
        val artifacts = setOf(
            artifact("/r/ui.AAR", aar),
            artifact("/r/core.jar", plain),
            artifact("/r/lib.jar", fake<ProjectComponentIdentifier>("getProjectPath" to ":lib")),
            artifact("/r/x.jar", fake<ComponentIdentifier>("getDisplayName" to "x.jar")),
        )
        val types = ArtifactTypeMapper.transform(artifacts)
        assertEquals("aar", types["g:ui:1.0"])
        assertEquals("jar", types["g:core:2.0"])
        // Project paths keep their leading colon, so ":lib" gives "project::lib". A module with no
        // entry in the type map falls back to "jar".
        assertEquals(
            mapOf(
                "/r/ui.AAR" to "maven:g:ui:1.0:aar",
                "/r/core.jar" to "maven:g:core:2.0:jar",
                "/r/lib.jar" to "project::lib",
                "/r/x.jar" to "unknown:x.jar",
            ),
            ModuleCoordinateMapper.apply(artifacts, mapOf("g:ui:1.0" to "aar")),
        )
    }
}

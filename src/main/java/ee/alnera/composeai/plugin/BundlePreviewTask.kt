/*
 * Turns the discovery output and the renders into one file. It reads previews.json and keeps the
 * entries whose ids are in previewIds, or all of them when that list is empty. It writes the first
 * kept render's PNG bytes and then a zip stream to the same output. The zip holds the kept entries
 * and their renders, the module's classes and resources, and the dependencies as jars or as
 * coordinates. It also holds the Android unit-test config and classpath, and a bundle.json
 * describing the run. The mappers at the end turn an output directory into its previews.json,
 * renders directory and render file tree.
 */
package ee.alnera.composeai.plugin

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileTree
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.specs.Spec
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Packs the selected previews and their minimal classpath into one file: the PNG of the first
 * selected render followed by a zip archive, so that it opens both as an image and as a zip.
 */
abstract class BundlePreviewTask : DefaultTask() {
    @get:InputFile
    abstract val previewsJson: RegularFileProperty

    @get:Classpath
    abstract val moduleClassDirs: ConfigurableFileCollection

    @get:InputFiles
    @get:Optional
    abstract val moduleResourcesDir: DirectoryProperty

    @get:Classpath
    abstract val dependencyJars: ConfigurableFileCollection

    /**
     * Maps a jar's absolute path to its coordinate. It is read only when embedDeps is false, and a
     * jar missing from it is listed with a null coordinate.
     */
    @get:Input
    abstract val dependencyCoordinates: MapProperty<String, String>

    @get:InputFiles
    abstract val androidUnitTestConfig: ConfigurableFileCollection

    @get:Classpath
    abstract val androidUnitTestRuntimeClasspath: ConfigurableFileCollection

    /**
     * This is Internal because it only locates the PNG written ahead of the zip; the render files
     * themselves are tracked through renderFiles.
     */
    @get:Internal
    abstract val rendersDir: DirectoryProperty

    @get:InputFiles
    abstract val renderFiles: ConfigurableFileCollection

    /**
     * The ids to bundle; an empty list selects every discovered preview.
     */
    @get:Input
    abstract val previewIds: ListProperty<String>

    @get:Input
    abstract val embedDeps: Property<Boolean>

    @get:Input
    abstract val modulePath: Property<String>

    @get:Internal
    abstract val moduleProjectDir: DirectoryProperty

    @get:Input
    abstract val backend: Property<String>

    @get:Input
    abstract val producedBy: Property<String>

    @get:OutputFile
    abstract val output: RegularFileProperty

    @TaskAction
    fun bundle() {
        @Suppress("UNCHECKED_CAST")
        val previews = (JsonSlurper().parse(previewsJson.get().asFile) as Map<String, Any>)["previews"] as List<Map<String, Any>>
        val ids = previewIds.get()
        // Example: ids ["a", "zzz"] keeps the entry with id a and quietly ignores zzz. The result
        // keeps previews.json order, not the order of ids.
        val selected = if (ids.isEmpty()) previews else previews.filter { it["id"] in ids }
        val selectedIds = selected.map { it["id"].toString() }
        // The first selected id names the PNG in rendersDir, e.g.
        // sample.Cards.greeting.Greeting.png. If nothing matched, the task stops here with the
        // requested ids in the message.
        val first = rendersDir.get().file("${selectedIds.firstOrNull() ?: throw GradleException("No preview matches $ids")}.png").asFile
        if (!first.isFile) throw GradleException("No render at $first: run composePreviewRender first")
        val out = output.get().asFile
        out.parentFile.mkdirs()
        // The raw PNG is written first and the ZipOutputStream wraps the same stream afterwards,
        // so the archive's bytes follow the image's. Closing the zip also closes this stream.
        out.outputStream().use { stream ->
            stream.write(first.readBytes())
            ZipOutputStream(stream).use { zip ->
                fun entry(path: String, bytes: ByteArray) {
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(bytes)
                    zip.closeEntry()
                }
                fun json(path: String, value: Any) = entry(path, JsonOutput.prettyPrint(JsonOutput.toJson(value)).toByteArray())
                // A directory is packed with its contents' relative paths, a file under its own name.
                fun tree(prefix: String, roots: Iterable<File>) = roots.forEach { root ->
                    if (root.isDirectory) {
                        // Example: a root build/classes/java/main holding sample/Cards.class
                        // becomes classes/sample/Cards.class. Invariant separators keep / on every
                        // OS.
                        root.walkTopDown().filter { it.isFile }
                            .forEach { entry(prefix + it.relativeTo(root).invariantSeparatorsPath, it.readBytes()) }
                    } else if (root.isFile) {
                        // A plain file such as a jar keeps only its name. Two roots with the same
                        // file name under one prefix therefore produce the same entry name, which
                        // ZipOutputStream rejects with a ZipException.
                        entry(prefix + root.name, root.readBytes())
                    }
                }
                json("previews.json", mapOf("previews" to selected))
                tree("renders/", renderFiles.filter { it.nameWithoutExtension in selectedIds })
                tree("classes/", moduleClassDirs)
                tree("resources/", listOfNotNull(moduleResourcesDir.orNull?.asFile))
                if (embedDeps.get()) {
                    tree("deps/", dependencyJars)
                } else {
                    val coordinates = dependencyCoordinates.get()
                    // Keyed by jar file name, with the coordinate looked up by absolute path. Two
                    // jars sharing a name keep the later one's value.
                    json("dependencies.json", dependencyJars.associate { it.name to coordinates[it.absolutePath] })
                }
                tree("android/config/", androidUnitTestConfig)
                tree("android/classpath/", androidUnitTestRuntimeClasspath)
                json(
                    "bundle.json",
                    mapOf(
                        "modulePath" to modulePath.get(),
                        "backend" to backend.get(),
                        "producedBy" to producedBy.get(),
                        "previewIds" to selectedIds,
                    ),
                )
            }
        }
        logger.lifecycle("Bundled ${selectedIds.size} preview(s) into $out")
    }
}

/** Runs the bundle task only while `composePreview { enabled }` is true. */
internal class BundleTaskOnlyIfSpec(extension: PreviewExtensionConfig) : Spec<Task> by RenderOnlyIfSpec(extension)

internal object BundlePreviewsJsonMapper : Transformer<RegularFile, Directory> {
    override fun transform(it: Directory): RegularFile = it.file("previews.json")
}

internal object BundleRendersDirMapper : Transformer<Directory, Directory> {
    override fun transform(it: Directory): Directory = it.dir("renders")
}

/**
 * The renders subdirectory as a file tree; a missing directory gives an empty tree.
 */
internal object BundleRenderFilesMapper : Transformer<FileTree, Directory> {
    override fun transform(it: Directory): FileTree = it.dir("renders").asFileTree
}

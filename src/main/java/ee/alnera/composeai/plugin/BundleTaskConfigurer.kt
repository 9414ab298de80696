/*
 * Fills a BundlePreviewTask's inputs from lazy providers and file collections supplied by the
 * caller, so nothing is resolved while the build is being configured. The preview output directory
 * is mapped three ways to give the previews JSON, the renders directory and the render files.
 * Optional dependency jars and Android unit-test inputs are added only when present. The task runs
 * only if the extension's spec allows it and always depends on the discovery task.
 */
package ee.alnera.composeai.plugin

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

/**
 * Configures [BundlePreviewTask][ee.alnera.composeai.plugin.BundlePreviewTask]'s
 * lazy `Provider` inputs, its metadata and its task ordering.
 */
internal class BundleTaskConfigurer(
    private val previewOutputDir: Provider<Directory>,
    private val sourceClassDirs: FileCollection,
    private val moduleResourcesDirProvider: Provider<Directory>,
    private val depJarFiles: FileCollection?,
    private val coordMapProvider: Provider<Map<String, String>>,
    private val androidUnitTestConfigFiles: FileCollection?,
    private val androidUnitTestRuntimeClasspath: (() -> FileCollection?)?,
    private val previewIdsProperty: Provider<List<String>>,
    private val embedDepsProperty: Provider<Boolean>,
    private val project: Project,
    private val backendId: String,
    private val pluginVersionProperty: String,
    private val resolvedOutput: Provider<File>,
    private val discoverTaskName: String,
    private val extension: PreviewExtension,
) : Action<BundlePreviewTask> {
    override fun execute(task: BundlePreviewTask) {
        // The spec receives the extension, so Gradle decides whether the task runs at execution
        // time, not here.
        task.onlyIf(BundleTaskOnlyIfSpec(extension))
        task.previewsJson.set(previewOutputDir.map(BundlePreviewsJsonMapper))
        task.moduleClassDirs.from(sourceClassDirs)
        task.moduleResourcesDir.set(moduleResourcesDirProvider)
        // Null collections are skipped, which leaves that task input empty.
        depJarFiles?.let { task.dependencyJars.from(it) }
        task.dependencyCoordinates.set(coordMapProvider)
        androidUnitTestConfigFiles?.let { task.androidUnitTestConfig.from(it) }
        // The supplier is called now, during configuration; a null supplier or a null result adds
        // nothing.
        androidUnitTestRuntimeClasspath?.invoke()?.let { task.androidUnitTestRuntimeClasspath.from(it) }
        task.rendersDir.set(previewOutputDir.map(BundleRendersDirMapper))
        task.renderFiles.from(previewOutputDir.map(BundleRenderFilesMapper))
        // An unset property falls back to an empty preview list, and to false for embedding
        // dependencies.
        task.previewIds.set(previewIdsProperty.orElse(emptyList()))
        task.embedDeps.set(embedDepsProperty.orElse(false))
        task.modulePath.set(project.path)
        task.moduleProjectDir.set(project.layout.projectDirectory)
        task.backend.set(backendId)
        task.producedBy.set("compose-preview $pluginVersionProperty")
        // Passing the File provider through the project layout gives a RegularFile provider for
        // the task's output.
        task.output.set(project.layout.file(resolvedOutput))
        task.group = "compose preview"
        task.description = "Pack selected previews + minimal classpath into a portable PNG+ZIP polyglot."
        // This only orders the two tasks when both are scheduled; unlike dependsOn below, it does
        // not add the render task.
        task.mustRunAfter("composePreviewRender")
        task.dependsOn(discoverTaskName)
    }
}

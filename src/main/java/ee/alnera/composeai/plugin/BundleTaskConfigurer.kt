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
    /**
     * Runs when the task is configured. Only the runtime-classpath lambda is invoked here; every
     * other value stays a lazy provider.
     */
    override fun execute(register: BundlePreviewTask) {
        register.onlyIf(BundleTaskOnlyIfSpec(extension))
        register.previewsJson.set(previewOutputDir.map(BundlePreviewsJsonMapper))
        register.moduleClassDirs.from(sourceClassDirs)
        register.moduleResourcesDir.set(moduleResourcesDirProvider)
        // A null collection leaves the task's dependency jars empty.
        depJarFiles?.let { register.dependencyJars.from(it) }
        register.dependencyCoordinates.set(coordMapProvider)
        androidUnitTestConfigFiles?.let { register.androidUnitTestConfig.from(it) }
        // A null lambda or a null result both skip this input. The lambda is invoked once, when
        // the task is configured.
        androidUnitTestRuntimeClasspath?.invoke()?.let { register.androidUnitTestRuntimeClasspath.from(it) }
        register.rendersDir.set(previewOutputDir.map(BundleRendersDirMapper))
        register.renderFiles.from(previewOutputDir.map(BundleRenderFilesMapper))
        // Unset previewIds falls back to an empty list, and unset embedDeps falls back to false,
        // so neither task input is ever absent.
        register.previewIds.set(previewIdsProperty.orElse(emptyList()))
        register.embedDeps.set(embedDepsProperty.orElse(false))
        register.modulePath.set(project.path)
        register.moduleProjectDir.set(project.layout.projectDirectory)
        register.backend.set(backendId)
        register.producedBy.set("compose-preview $pluginVersionProperty")
        register.output.set(project.layout.file(resolvedOutput))
        register.group = "compose preview"
        register.description = "Pack selected previews + minimal classpath into a portable PNG+ZIP polyglot."
        // This only sets ordering when both tasks run; unlike dependsOn, it never pulls
        // composePreviewRender into the graph.
        register.mustRunAfter("composePreviewRender")
        register.dependsOn(discoverTaskName)
    }
}

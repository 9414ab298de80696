/*
 * Sets up the task that emits the desktop preview daemon's launch description, reading settings
 * from the plugin extension and the providers handed to the constructor. execute copies the daemon
 * settings into task properties and builds the daemon classpath from the renderer configuration,
 * the compiled classes, the resources and, if it exists, the module's dependency configuration. It
 * then passes those settings to the daemon JVM as system properties, many of them lazy providers
 * resolved only when the task runs. Finally it points the task at the previews manifest and output
 * file, and orders it after the classpath guard and any matching resource tasks.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonBootstrapTask
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * dependencyConfigName is a function, so the configuration name is resolved each time execute asks
 * for it rather than once when this object is built.
 */
class DesktopDaemonStartAction(
    private val project: Project,
    private val extension: PreviewExtension,
    private val dependencyConfigName: () -> String,
    private val daemonRendererConfig: Configuration,
    private val sourceClassDirs: FileCollection,
    private val sourceResourceDirs: FileCollection,
    private val rendersDirProvider: Provider<String>,
    private val daemonFontsCacheDir: String,
    private val daemonFontsOffline: Provider<String>,
    private val daemonCheapSignalFiles: String,
    private val previewsJsonProvider: Provider<String>,
    private val previewOutputDir: Provider<Directory>,
    private val outputFileProvider: Provider<RegularFile>,
    private val daemonClasspathGuard: TaskProvider<ValidateComposePreviewClasspathTask>,
    private val daemonUserClassMarkers: List<String>,
) : Action<DaemonBootstrapTask> {
    override fun execute(task: DaemonBootstrapTask) {
        task.modulePath.set(project.path)
        task.variant.set("desktop")
        task.daemonEnabled.set(extension.daemon.enabled)
        task.maxHeapMb.set(extension.daemon.maxHeapMb)
        task.maxRendersPerSandbox.set(extension.daemon.maxRendersPerSandbox)
        task.warmSpare.set(extension.daemon.warmSpare)
        // This receives the same configuration lookup made again below, so it can be null here
        // too.
        ComposePreviewTasks.wireDesktopBtaInputs(
            project,
            extension,
            task,
            project.configurations.findByName(dependencyConfigName()),
        )
        task.mainClass.set("ee.alnera.composeai.daemon.DaemonMain")
        // Classpath order is renderer artifacts, then compiled classes, resources and dependency
        // jars; on a JVM classpath the first entry holding a class is the one loaded.
        task.classpath.from(daemonRendererConfig.incoming.artifactView {}.files)
        task.classpath.from(sourceClassDirs)
        task.classpath.from(sourceResourceDirs)
        val dependencyConfig =
            project.configurations.findByName(dependencyConfigName())
        // The dependency config may not exist. Its jars are then left out, and wireDesktopBtaInputs
        // above receives null for the same lookup.
        if (dependencyConfig != null) {
            task.classpath.from(
                dependencyConfig.incoming.artifactView {}.files,
            )
        }
        // Both values come from maxHeapMb: the JVM flag sets the real heap, and the
        // composeai.daemon.maxHeapMb property lets the daemon read the limit.
        task.jvmArgs.add(
            extension.daemon.maxHeapMb.map(HeapArgFormatter),
        )
        task.systemProperties.put(
            "composeai.daemon.protocolVersion",
            "1",
        )
        task.systemProperties.put(
            "composeai.daemon.idleTimeoutMs",
            "5000",
        )
        task.systemProperties.put(
            "composeai.daemon.maxHeapMb",
            extension.daemon.maxHeapMb.map(IntAsStringTransformer),
        )
        task.systemProperties.put(
            "composeai.daemon.maxRendersPerSandbox",
            extension.daemon.maxRendersPerSandbox.map(IntAsStringTransformer),
        )
        task.systemProperties.put(
            "composeai.daemon.warmSpare",
            extension.daemon.warmSpare.map(BooleanAsStringTransformer),
        )
        task.systemProperties.put("composeai.daemon.modulePath", project.path)
        task.systemProperties.put(
            "composeai.daemon.moduleProjectDir",
            project.layout.projectDirectory.asFile.absolutePath,
        )
        task.systemProperties.put("composeai.render.outputDir", rendersDirProvider)
        task.systemProperties.put("composeai.fonts.cacheDir", daemonFontsCacheDir)
        task.systemProperties.put("composeai.fonts.offline", daemonFontsOffline)
        // Perfetto tracing is on or off according to the provider from
        // resolveComposeAiTraceEnabled, passed on as a string.
        task.systemProperties.put(
            "composeai.daemon.perfettoTrace",
            AndroidPreviewSupport.resolveComposeAiTraceEnabled(project, extension)
                .map(BooleanAsStringTransformer)
        )
        // Only the classpath entries that start with one of the
        // user class markers, joined with the platform path separator.
        task.systemProperties.put(
            "composeai.daemon.userClassDirs",
            task.classpath.elements.map { elements ->
                elements
                    .map { location -> location.asFile.absolutePath }
                    .filter { path ->
                        daemonUserClassMarkers.any { marker -> path.startsWith(marker) }
                    }
                    .joinToString(File.pathSeparator)
            },
        )
        task.systemProperties.put(
            "composeai.daemon.cheapSignalFiles",
            daemonCheapSignalFiles,
        )
        // The same manifest path goes under two keys, so the daemon and the harness read one file.
        task.systemProperties.put("composeai.daemon.previewsJsonPath", previewsJsonProvider)
        task.systemProperties.put(
            "composeai.harness.previewsManifest",
            previewsJsonProvider,
        )
        // The history directory sits inside the module directory and is fixed as an absolute path
        // when the task is configured.
        task.systemProperties.put(
            "composeai.daemon.historyDir",
            project.layout.projectDirectory.dir(".compose-preview-history").asFile.absolutePath,
        )
        task.systemProperties.put(
            "composeai.daemon.workspaceRoot",
            project.rootDir.absolutePath,
        )
        // The daemon runs from the module directory, so relative paths it resolves are relative to
        // the module, not the root project.
        task.workingDirectory.set(project.projectDir.absolutePath)
        task.manifestPath.set(previewsJsonProvider)
        // The provider yields null unless previews.json already exists as a regular file, so
        // previewsManifest is left without a value instead of naming a missing file.
        task.previewsManifest.fileProvider(
            previewOutputDir
                .flatMap { dir ->
                    project.providers.provider<File> {
                        val f = dir.file("previews.json").asFile
                        if (f.isFile) f else null
                    }
                },
        )
        task.outputFile.set(outputFileProvider)
        // The classpath guard task must run before this one.
        task.dependsOn(daemonClasspathGuard)
        task.dependsOn(
            project.tasks.matching(DesktopResourceTaskFilter),
        )
        task.group = "compose preview"
        task.description = "Emit build/compose-previews/daemon-launch.json so VS Code can spawn the desktop preview daemon JVM"
    }
}

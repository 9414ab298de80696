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
 * Fills in a DaemonBootstrapTask for the desktop variant, passing the module's settings to the
 * daemon JVM as system properties.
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
    override fun execute(register: DaemonBootstrapTask) {
        register.modulePath.set(project.path)
        register.variant.set("desktop")
        register.daemonEnabled.set(extension.daemon.enabled)
        register.maxHeapMb.set(extension.daemon.maxHeapMb)
        register.maxRendersPerSandbox.set(extension.daemon.maxRendersPerSandbox)
        register.warmSpare.set(extension.daemon.warmSpare)
        ComposePreviewTasks.wireDesktopBtaInputs(
            project,
            extension,
            register,
            project.configurations.findByName(dependencyConfigName()),
        )
        register.mainClass.set("ee.alnera.composeai.daemon.DaemonMain")
        // Classpath order is renderer artifacts, then compiled classes and resources, then the
        // dependency config. This is the reverse of the render task's order.
        register.classpath.from(daemonRendererConfig.incoming.artifactView {}.files)
        register.classpath.from(sourceClassDirs)
        register.classpath.from(sourceResourceDirs)
        val daemonSrcConfig =
            project.configurations.findByName(dependencyConfigName())
        // The dependency config may not exist. Its jars are then left out, and wireDesktopBtaInputs
        // above receives null for the same lookup.
        if (daemonSrcConfig != null) {
            register.classpath.from(
                daemonSrcConfig.incoming.artifactView {}.files,
            )
        }
        // Both values come from maxHeapMb: the JVM flag sets the real heap, and the
        // composeai.daemon.maxHeapMb property lets the daemon read the limit.
        register.jvmArgs.add(
            extension.daemon.maxHeapMb.map(HeapArgFormatter),
        )
        register.systemProperties.put(
            "composeai.daemon.protocolVersion",
            "1",
        )
        // 5000 ms is an idle timeout of 5 seconds.
        register.systemProperties.put(
            "composeai.daemon.idleTimeoutMs",
            "5000",
        )
        register.systemProperties.put(
            "composeai.daemon.maxHeapMb",
            extension.daemon.maxHeapMb.map(IntAsStringTransformer),
        )
        register.systemProperties.put(
            "composeai.daemon.maxRendersPerSandbox",
            extension.daemon.maxRendersPerSandbox.map(IntAsStringTransformer),
        )
        register.systemProperties.put(
            "composeai.daemon.warmSpare",
            extension.daemon.warmSpare.map(BooleanAsStringTransformer),
        )
        register.systemProperties.put("composeai.daemon.modulePath", project.path)
        register.systemProperties.put(
            "composeai.daemon.moduleProjectDir",
            project.layout.projectDirectory.asFile.absolutePath,
        )
        register.systemProperties.put("composeai.render.outputDir", rendersDirProvider)
        register.systemProperties.put("composeai.fonts.cacheDir", daemonFontsCacheDir)
        register.systemProperties.put("composeai.fonts.offline", daemonFontsOffline)
        register.systemProperties.put(
            "composeai.daemon.perfettoTrace",
            AndroidPreviewSupport.resolveComposeAiTraceEnabled(project, extension)
                .map(BooleanAsStringTransformer)
        )
        // Only the classpath entries that start with one of the
        // user class markers, joined with the platform path separator.
        register.systemProperties.put(
            "composeai.daemon.userClassDirs",
            register.classpath.elements.map { elements ->
                elements
                    .map { location -> location.asFile.absolutePath }
                    .filter { path ->
                        daemonUserClassMarkers.any { marker -> path.startsWith(marker) }
                    }
                    .joinToString(File.pathSeparator)
            },
        )
        register.systemProperties.put(
            "composeai.daemon.cheapSignalFiles",
            daemonCheapSignalFiles,
        )
        // The same manifest path is published under both the daemon key and the harness key.
        register.systemProperties.put("composeai.daemon.previewsJsonPath", previewsJsonProvider)
        register.systemProperties.put(
            "composeai.harness.previewsManifest",
            previewsJsonProvider,
        )
        // History is kept under the project directory, not the build directory.
        register.systemProperties.put(
            "composeai.daemon.historyDir",
            project.layout.projectDirectory.dir(".compose-preview-history").asFile.absolutePath,
        )
        register.systemProperties.put(
            "composeai.daemon.workspaceRoot",
            project.rootDir.absolutePath,
        )
        // The JVM runs from the module directory, while workspaceRoot points at the root project.
        register.workingDirectory.set(project.projectDir.absolutePath)
        register.manifestPath.set(previewsJsonProvider)
        // A missing previews.json makes the provider return null, so previewsManifest has no value
        // instead of pointing at a nonexistent file. manifestPath above is always set.
        register.previewsManifest.fileProvider(
            previewOutputDir
                .flatMap { dir ->
                    project.providers.provider<File> {
                        val f = dir.file("previews.json").asFile
                        if (f.isFile) f else null
                    }
                },
        )
        register.outputFile.set(outputFileProvider)
        register.dependsOn(daemonClasspathGuard)
        // matching() is a live view, so matching tasks registered later still become dependencies.
        register.dependsOn(
            project.tasks.matching(DesktopResourceTaskFilter),
        )
        register.group = "compose preview"
        register.description = "Emit build/compose-previews/daemon-launch.json so VS Code can spawn the desktop preview daemon JVM"
    }
}

package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonBootstrapTask
import java.io.File
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSetContainer

/** Names and inputs shared by the desktop preview tasks. */
internal object ComposePreviewTasks {
    /** Resource-processing task names of a JVM or Kotlin Multiplatform desktop module. */
    val DESKTOP_RESOURCE_TASK_CANDIDATES = setOf("processResources", "jvmProcessResources", "desktopProcessResources")

    /** The Gradle property `composePreview.tier`, `full` when unset. */
    fun tierProperty(project: Project): Provider<String> =
        project.provider { project.findProperty("composePreview.tier")?.toString() ?: "full" }

    /**
     * Hands the daemon what it needs to recompile the module's Kotlin in place through the Build
     * Tools API: the main source set's existing source directories and the configuration's files.
     */
    fun wireDesktopBtaInputs(
        project: Project,
        extension: PreviewExtension,
        task: DaemonBootstrapTask,
        configuration: Configuration?,
    ) {
        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        task.systemProperties.put(
            "composeai.daemon.bta.sourceDirs",
            project.provider { main.allJava.srcDirs.filter { it.isDirectory }.joinToString(File.pathSeparator) },
        )
        task.systemProperties.put(
            "composeai.daemon.bta.classpath",
            project.provider { configuration?.files.orEmpty().joinToString(File.pathSeparator) },
        )
    }
}

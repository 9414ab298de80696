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
    fun tierProperty(project: Project): Provider<String> = project.gradleProperty("composePreview.tier").orElse("full")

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

/** A Gradle property, read lazily from the project, which Gradle fills from gradle.properties and -P. */
internal fun Project.gradleProperty(name: String): Provider<String> = provider { findProperty(name)?.toString() }

/** A comma-separated Gradle property as a list, blanks dropped. */
internal fun Project.gradleListProperty(name: String): Provider<List<String>> =
    gradleProperty(name).map { value -> value.split(',').map { it.trim() }.filter { it.isNotEmpty() } }

package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Fails when the tool's classpath joined with the module's dependencies holds one library in two
 * versions, which would break a render.
 */
abstract class ValidateComposePreviewClasspathTask : DefaultTask() {
    @get:Input
    abstract val platform: Property<String>

    @get:Classpath
    abstract val classpath: ConfigurableFileCollection

    @TaskAction
    fun validate() {
        val conflicts = versionConflicts(classpath.files.map { it.name })
        if (conflicts.isNotEmpty()) {
            throw GradleException(
                "The ${platform.get()} preview classpath holds libraries in more than one version: " +
                    conflicts.entries.joinToString("; ") { (name, versions) -> "$name ${versions.joinToString(" and ")}" },
            )
        }
    }

    internal companion object {
        private val JAR_NAME = Regex("(.+?)-(\\d.*)\\.jar")

        /** Library name to its versions, for every `<name>-<version>.jar` name seen in more than one version. */
        fun versionConflicts(fileNames: List<String>): Map<String, List<String>> =
            fileNames.mapNotNull { JAR_NAME.matchEntire(it)?.destructured }
                .groupBy({ (name, _) -> name }, { (_, version) -> version })
                .mapValues { (_, versions) -> versions.distinct() }
                .filterValues { it.size > 1 }
    }
}

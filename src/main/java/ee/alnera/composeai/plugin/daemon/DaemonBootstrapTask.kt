/*
 * Gathers every setting needed to start the preview daemon as typed task properties and serialises
 * them into one pretty-printed JSON object at `outputFile`. Every setting except the manifest is
 * an `@Input` or `@Classpath`, so changing any of them reruns the task. The manifest is
 * `@Internal`, so only whether it exists is written, and its content never affects up-to-date
 * checks. The file is written even when `daemonEnabled` is false, and the flag is recorded in it.
 */
package ee.alnera.composeai.plugin.daemon

import groovy.json.JsonOutput
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Writes the launch file from which an editor starts the preview daemon JVM.
 */
abstract class DaemonBootstrapTask : DefaultTask() {
    @get:Input
    abstract val daemonEnabled: Property<Boolean>

    @get:Input
    abstract val modulePath: Property<String>

    @get:Input
    abstract val variant: Property<String>

    @get:Input
    abstract val mainClass: Property<String>

    /**
     * Written as absolute paths in the collection's iteration order.
     */
    @get:Classpath
    abstract val classpath: ConfigurableFileCollection

    @get:Input
    abstract val jvmArgs: ListProperty<String>

    @get:Input
    abstract val systemProperties: MapProperty<String, String>

    @get:Input
    abstract val workingDirectory: Property<String>

    @get:Input
    abstract val manifestPath: Property<String>

    /** Present only once previews.json exists. */
    @get:Internal
    abstract val previewsManifest: RegularFileProperty

    @get:Input
    abstract val maxHeapMb: Property<Int>

    @get:Input
    abstract val maxRendersPerSandbox: Property<Int>

    @get:Input
    abstract val warmSpare: Property<Boolean>

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @TaskAction
    fun writeLaunchFile() {
        // The keys become the JSON field names. `mapOf` keeps insertion order, so the fields
        // appear in the order listed.
        val launch = mapOf(
            "enabled" to daemonEnabled.get(),
            "modulePath" to modulePath.get(),
            "variant" to variant.get(),
            "mainClass" to mainClass.get(),
            "classpath" to classpath.files.map { it.absolutePath },
            "jvmArgs" to jvmArgs.get(),
            "systemProperties" to systemProperties.get(),
            "workingDirectory" to workingDirectory.get(),
            "manifestPath" to manifestPath.get(),
            "previewsManifestExists" to previewsManifest.isPresent,
            "maxHeapMb" to maxHeapMb.get(),
            "maxRendersPerSandbox" to maxRendersPerSandbox.get(),
            "warmSpare" to warmSpare.get(),
        )
        val out = outputFile.get().asFile
        // Creates the parent folders so that writing to a fresh build folder cannot fail.
        out.parentFile.mkdirs()
        // `toJson` produces compact JSON; `prettyPrint` re-indents it for reading.
        out.writeText(JsonOutput.prettyPrint(JsonOutput.toJson(launch)))
        // Logged at lifecycle level, so the path shows up in a normal build without `--info`.
        logger.lifecycle("Wrote $out")
    }
}

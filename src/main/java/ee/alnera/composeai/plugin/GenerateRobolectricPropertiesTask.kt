package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Writes `robolectric.properties`, the SDK level the render tests run at, into a folder on both
 * render tests' classpath.
 */
abstract class GenerateRobolectricPropertiesTask : DefaultTask() {
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generate() {
        val dir = outputDir.get().asFile
        dir.mkdirs()
        dir.resolve("robolectric.properties").writeText("sdk=$SDK_LEVEL\n")
    }

    private companion object {
        const val SDK_LEVEL = 34
    }
}

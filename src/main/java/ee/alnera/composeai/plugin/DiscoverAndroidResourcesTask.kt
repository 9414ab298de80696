/*
 * Scans a res directory and writes a JSON manifest of its XML drawable, mipmap and layout files.
 * Each file is listed with its type, name, qualifier and path relative to that directory.
 */
package ee.alnera.composeai.plugin

import groovy.json.JsonOutput
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Lists the module's previewable XML resources (the `drawable*`, `mipmap*` and `layout*` folders)
 * in the resources manifest that the resource render test reads.
 */
abstract class DiscoverAndroidResourcesTask : DefaultTask() {
    @get:InputFiles
    abstract val resDir: DirectoryProperty

    @get:OutputFile
    abstract val manifestFile: RegularFileProperty

    @TaskAction
    fun discover() {
        // With no resDir, or one that is missing or not a directory, the manifest is still
        // written, holding an empty list.
        val root = resDir.orNull?.asFile
        val resources = root?.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.flatMap { folder ->
            val type = folder.name.substringBefore('-')
            if (type !in PREVIEWABLE_TYPES) return@flatMap emptyList()
            folder.listFiles().orEmpty().filter { it.isFile && it.extension == "xml" }.sortedBy { it.name }.map {
                mapOf(
                    "type" to type,
                    "name" to it.nameWithoutExtension,
                    "qualifier" to folder.name.substringAfter('-', ""),
                    "path" to it.relativeTo(root!!).invariantSeparatorsPath,
                )
            }
        }
        val out = manifestFile.get().asFile
        out.parentFile.mkdirs()
        out.writeText(JsonOutput.prettyPrint(JsonOutput.toJson(mapOf("resources" to resources))))
        logger.lifecycle("Discovered ${resources.size} Android resource preview(s)")
    }

    private companion object {
        val PREVIEWABLE_TYPES = setOf("drawable", "mipmap", "layout")
    }
}

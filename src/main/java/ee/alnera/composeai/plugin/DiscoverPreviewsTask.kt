/*
 * Reads every .class file under the class directories with ASM, skipping method bodies. Each
 * Preview annotation on a method becomes one entry with the class, the method, and any name,
 * widthDp and heightDp the annotation sets. Files are scanned in path order, and the entries then
 * get ids that are unique within the list. The result is written to previews.json under a previews
 * key.
 */
package ee.alnera.composeai.plugin

import groovy.json.JsonOutput
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Lists every `@Preview` function in the module's compiled classes in `previews.json`.
 */
abstract class DiscoverPreviewsTask : DefaultTask() {
    @get:InputFiles
    abstract val classDirs: ConfigurableFileCollection

    @get:OutputFile
    abstract val previewsJson: RegularFileProperty

    @TaskAction
    fun discover() {
        // Sorting by path fixes the entry order, and with it the numbering of repeated ids.
        val previews = classDirs.asFileTree.matching { it.include("**/*.class") }.files
            .sortedBy { it.path }
            .flatMap { scanClass(it.readBytes()) }
        val out = previewsJson.get().asFile
        out.parentFile.mkdirs()
        out.writeText(JsonOutput.prettyPrint(JsonOutput.toJson(mapOf("previews" to withIds(previews)))))
        logger.lifecycle("Discovered ${previews.size} preview(s)")
    }

    internal companion object {
        /** The Preview annotations; each may repeat through its `$Container`. */
        private val PREVIEW_CLASSES = listOf(
            "androidx/compose/ui/tooling/preview/Preview",
            "org/jetbrains/compose/ui/tooling/preview/Preview",
            "androidx/compose/desktop/ui/tooling/preview/Preview",
        )
        private val PREVIEW_DESCRIPTORS = PREVIEW_CLASSES.map { "L$it;" }.toSet()
        /**
         * Repeated annotations are compiled into their $Container, whose value array holds each
         * Preview.
         */
        private val CONTAINER_DESCRIPTORS = PREVIEW_CLASSES.map { "L$it\$Container;" }.toSet()

        /** One entry per Preview annotation on the class's methods, with the values it sets. */
        fun scanClass(bytes: ByteArray): List<Map<String, Any>> {
            val found = mutableListOf<MutableMap<String, Any>>()
            val reader = ClassReader(bytes)
            val className = reader.className.replace('/', '.')
            reader.accept(object : ClassVisitor(Opcodes.ASM9) {
                override fun visitMethod(
                    access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?,
                ): MethodVisitor = object : MethodVisitor(Opcodes.ASM9) {
                    // The entry is recorded before its values are visited, so a Preview that sets
                    // none of the three keys still yields className and methodName. Other keys are
                    // ignored.
                    fun preview(): AnnotationVisitor {
                        val entry = mutableMapOf<String, Any>("className" to className, "methodName" to name)
                        found += entry
                        return object : AnnotationVisitor(Opcodes.ASM9) {
                            override fun visit(key: String?, value: Any) {
                                if (key == "name" || key == "widthDp" || key == "heightDp") entry[key] = value
                            }
                        }
                    }

                    // Only method annotations are checked, because the class visitor does not
                    // override visitAnnotation; a Preview on a class is not listed.
                    override fun visitAnnotation(desc: String, visible: Boolean): AnnotationVisitor? = when (desc) {
                        in PREVIEW_DESCRIPTORS -> preview()
                        in CONTAINER_DESCRIPTORS -> object : AnnotationVisitor(Opcodes.ASM9) {
                            override fun visitArray(key: String?) = object : AnnotationVisitor(Opcodes.ASM9) {
                                override fun visitAnnotation(key: String?, desc: String) = preview()
                            }
                        }
                        else -> null
                    }
                }
            }, ClassReader.SKIP_CODE)
            return found
        }

        /** Puts an id first in each entry, unique per entry: class, method and name, numbered on repeats. */
        fun withIds(previews: List<Map<String, Any>>): List<Map<String, Any>> {
            // Characters other than letters, digits, dot, underscore and dash become underscores,
            // so a name like Dark mode turns into Dark_mode.
            val seen = mutableMapOf<String, Int>()
            return previews.map { preview ->
                val base = listOfNotNull(preview["className"], preview["methodName"], preview["name"])
                    .joinToString(".").replace(Regex("[^A-Za-z0-9._-]"), "_")
                // Example: two unnamed Previews on sample.Cards.greeting give
                // sample.Cards.greeting and sample.Cards.greeting_2. The Greeting preview gives
                // sample.Cards.greeting.Greeting.
                val count = seen.merge(base, 1, Int::plus)!!
                // mapOf plus the entry keeps insertion order, so id comes first in the JSON.
                mapOf("id" to if (count == 1) base else "${base}_$count") + preview
            }
        }
    }
}

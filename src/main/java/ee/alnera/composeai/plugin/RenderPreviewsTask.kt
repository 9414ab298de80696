/*
 * Renders previews by launching a renderer in a separate JVM, and supplies the pieces that wire
 * that task to the plugin. The three transformers map one output root to the manifest, the
 * `renders/` folder and the `data/` folder. `RenderPreviewsTask` creates its two output folders
 * and picks the renderer's main class by backend name. It then hands every location and setting to
 * the child JVM as `composeai.render.*` system properties. `RenderOnlyIfSpec` decides at execution
 * time whether the task runs at all.
 */
package ee.alnera.composeai.plugin

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.specs.Spec
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Renders every preview in `previews.json` to `<id>.png` by starting the renderer of
 * [renderBackend] in its own JVM on [renderClasspath].
 */
abstract class RenderPreviewsTask : DefaultTask() {
    @get:InputFile
    abstract val previewsJson: RegularFileProperty

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputDirectory
    abstract val dataProductsDir: DirectoryProperty

    /**
     * Must be a key of `RENDERER_MAIN_CLASSES`; today only "desktop" is accepted.
     */
    @get:Input
    abstract val renderBackend: Property<String>

    @get:Input
    abstract val tier: Property<String>

    /**
     * Passed to the renderer as one comma-joined string, so ["a", "b"] becomes "a,b" and an empty
     * list becomes an empty string.
     */
    @get:Input
    abstract val displayFilters: ListProperty<String>

    /**
     * The same collection is both the up-to-date input and the child JVM's classpath, so it must
     * hold the renderer and the module's preview classes.
     */
    @get:Classpath
    abstract val renderClasspath: ConfigurableFileCollection

    /**
     * Injected by Gradle; it runs the renderer process from inside the task action.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    @TaskAction
    fun render() {
        // Both folders exist before the child JVM starts; `mkdirs` does nothing when they are
        // already there.
        outputDir.get().asFile.mkdirs()
        dataProductsDir.get().asFile.mkdirs()
        // A non-zero exit of the renderer fails the task.
        execOperations.javaexec { spec ->
            spec.classpath = renderClasspath
            // `getValue` throws for an unknown backend such as "android", so the task fails before
            // any process is started.
            spec.mainClass.set(RENDERER_MAIN_CLASSES.getValue(renderBackend.get()))
            // Absolute paths keep the renderer independent of the working directory that the child
            // JVM starts in.
            spec.systemProperty("composeai.render.manifest", previewsJson.get().asFile.absolutePath)
            spec.systemProperty("composeai.render.outputDir", outputDir.get().asFile.absolutePath)
            spec.systemProperty("composeai.render.dataProductsDir", dataProductsDir.get().asFile.absolutePath)
            spec.systemProperty("composeai.render.tier", tier.get())
            spec.systemProperty("composeai.render.displayFilters", displayFilters.get().joinToString(","))
        }
    }

    private companion object {
        val RENDERER_MAIN_CLASSES = mapOf("desktop" to "ee.alnera.composeai.renderer.desktop.DesktopRendererMain")
    }
}

/** Runs the task only while `composePreview { enabled }` is true. */
internal class RenderOnlyIfSpec(private val extension: PreviewExtensionConfig) : Spec<Task> {
    /**
     * Read when Gradle evaluates `onlyIf` at execution time, so setting `enabled` to false after
     * configuration still skips the task.
     */
    override fun isSatisfiedBy(task: Task): Boolean = extension.enabled.get()
}

/** The output root's `previews.json`. */
internal class PreviewsJsonTransformer : Transformer<RegularFile, Directory> by BundlePreviewsJsonMapper

/** The output root's `renders/`. */
internal class OutputDirTransformer : Transformer<Directory, Directory> by BundleRendersDirMapper

/** The output root's `data/`. */
internal class DataProductsDirTransformer : Transformer<Directory, Directory> {
    /**
     * Resolves `data` under the output root, for example `build/compose-previews/data`.
     */
    override fun transform(it: Directory): Directory = it.dir("data")
}

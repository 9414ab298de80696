/*
 * Sets up the desktop RenderPreviewsTask, which renders every preview to PNG. It derives the
 * manifest, output and data-product paths from one preview output directory and takes the tier and
 * display filters from the project. The render classpath is built from the module classes, its
 * resources, the dependency configuration if one exists, and the renderer jars. The task runs
 * after discovery, the classpath guard and any matching resource tasks.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class DesktopRenderTaskAction(
    private val previewOutputDir: Provider<Directory>,
    private val project: Project,
    private val sourceClassDirs: ConfigurableFileCollection,
    private val sourceResourceDirs: ConfigurableFileCollection,
    private val resolveDependencyConfigName: () -> String,
    private val rendererConfig: Configuration,
    private val discoverTask: TaskProvider<DiscoverPreviewsTask>,
    private val renderClasspathGuard: TaskProvider<ValidateComposePreviewClasspathTask>,
    private val extension: PreviewExtension,
) : Action<RenderPreviewsTask> {
    override fun execute(render: RenderPreviewsTask) {
        // Whether the render runs at all is decided by RenderOnlyIfSpec when the task is about to
        // execute.
        render.onlyIf(RenderOnlyIfSpec(extension))
        // All three paths are mapped from the same output directory, so moving that directory
        // moves them together.
        render.previewsJson.set(previewOutputDir.map(PreviewsJsonTransformer()))
        render.outputDir.set(previewOutputDir.map(OutputDirTransformer()))
        render.dataProductsDir.set(previewOutputDir.map(DataProductsDirTransformer()))
        render.renderBackend.set("desktop")
        render.tier.set(ComposePreviewTasks.tierProperty(project))
        render.displayFilters.set(
            AndroidPreviewSupport.resolveDisplayFilters(
                project,
            ),
        )
        render.renderClasspath.from(sourceClassDirs)
        render.renderClasspath.from(sourceResourceDirs)
        // If no configuration has this name, the dependency jars are left off the render
        // classpath.
        val dependencyConfig =
            project.configurations.findByName(resolveDependencyConfigName())
        if (dependencyConfig != null) {
            render.renderClasspath.from(
                dependencyConfig.incoming
                    .artifactView{}
                    .files,
            )
        }
        // Renderer jars come after the module's classes here, so a class present in both is loaded
        // from the module.
        render.renderClasspath.from(
            rendererConfig.incoming.artifactView{}.files,
        )
        render.group = "compose preview"
        render.description = "Render all previews to PNG"
        render.dependsOn(discoverTask)
        render.dependsOn(renderClasspathGuard)
        // Resource tasks are matched by name against the candidate list; the matching collection
        // is live, so tasks registered later with those names also count.
        render.dependsOn(
            project.tasks.matching { task: Task ->
                ComposePreviewTasks.DESKTOP_RESOURCE_TASK_CANDIDATES
                    .contains(task.name)
            },
        )
    }
}

package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

/**
 * Configures [ValidateComposePreviewClasspathTask] for the desktop platform: its classpath is the
 * tool classpath plus, when the project has it, the configuration named by
 * [dependencyConfigName].
 */
internal class DesktopClasspathGuardConfigurer(
    private val toolClasspath: Configuration,
    private val project: Project,
    private val dependencyConfigName: () -> String,
) : Action<ValidateComposePreviewClasspathTask> {
    /**
     * The dependency configuration name is computed when this action runs, not when the configurer
     * is built. The tool classpath is always included.
     */
    override fun execute(task: ValidateComposePreviewClasspathTask) {
        task.platform.set("desktop")
        task.classpath.from(toolClasspath.incoming.artifactView(DesktopGuardToolView).files)
        // The dependency configuration is optional; skip it when the project doesn't define it.
        project.configurations.findByName(dependencyConfigName())
            ?.let { task.classpath.from(it.incoming.artifactView(DesktopGuardDependencyView).files) }
    }
}

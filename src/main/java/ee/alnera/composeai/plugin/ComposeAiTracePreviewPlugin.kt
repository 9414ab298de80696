package ee.alnera.composeai.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The trace preview plugin: registers [ComposeAiTracePreviewExtension] as `composeAiTrace` and
 * applies the main preview plugin.
 */
class ComposeAiTracePreviewPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("composeAiTrace", ComposeAiTracePreviewExtension::class.java, "composeAiTrace")
        project.pluginManager.apply(ComposePreviewPlugin::class.java)
    }
}

package ee.alnera.composeai.plugin

import org.gradle.api.Project
import org.gradle.api.provider.Provider

/** Lazy reads of the plugin's Gradle properties and of the trace preview plugin's extension. */
internal object AndroidPreviewSupport {
    /** True only when the trace preview plugin is applied and its `composeAiTrace` extension is enabled. */
    fun resolveComposeAiTraceEnabled(project: Project, extension: PreviewExtension): Provider<Boolean> =
        project.provider {
            (project.extensions.findByName("composeAiTrace") as? ComposeAiTracePreviewExtension)
                ?.enabled?.get() ?: false
        }

    /** The Gradle property `composePreview.displayFilters`, split on commas, blanks dropped. */
    fun resolveDisplayFilters(project: Project): Provider<List<String>> =
        project.gradleListProperty("composePreview.displayFilters").orElse(emptyList())
}

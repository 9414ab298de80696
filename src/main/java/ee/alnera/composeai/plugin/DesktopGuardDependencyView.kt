package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView

/**
 * Artifact view configuration for the guarded project's dependency configuration; applies no
 * attributes.
 */
internal object DesktopGuardDependencyView : Action<ArtifactView.ViewConfiguration> {
    /**
     * Adds no attributes, so the dependency view keeps its default artifact selection.
     */
    override fun execute(artifactView: ArtifactView.ViewConfiguration) = Unit
}

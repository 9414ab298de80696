package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView

/**
 * Top-level `Action<ViewConfiguration>` for the daemon's dependency
 * configuration view; applies no attributes.
 */
internal object DaemonDependencyView : Action<ArtifactView.ViewConfiguration> {
    /**
     * Adds no attributes, so the daemon dependency view keeps its default artifact selection.
     */
    override fun execute(artifactView: ArtifactView.ViewConfiguration) = Unit
}

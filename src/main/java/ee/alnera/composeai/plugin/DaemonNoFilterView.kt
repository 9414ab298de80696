package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView

/**
 * Top-level `Action<ViewConfiguration>` for the daemon-classpath
 * resolution path; applies no attributes.
 */
internal object DaemonNoFilterView : Action<ArtifactView.ViewConfiguration> {
    /**
     * Adds no attributes, so daemon classpath resolution uses the default artifact selection.
     */
    override fun execute(artifactView: ArtifactView.ViewConfiguration) = Unit
}

package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView

/**
 * Artifact view configuration for the guard's own tool classpath; applies no attributes.
 */
internal object DesktopGuardToolView : Action<ArtifactView.ViewConfiguration> {
    /**
     * Adds no attributes, so the view keeps the configuration's default artifact selection.
     */
    override fun execute(artifactView: ArtifactView.ViewConfiguration) = Unit
}

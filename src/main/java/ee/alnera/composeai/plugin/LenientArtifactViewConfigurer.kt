package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView

/**
 * Marks an `ArtifactView.ViewConfiguration` lenient so resolution failures
 * don't fail the produced view.
 */
internal object LenientArtifactViewConfigurer : Action<ArtifactView.ViewConfiguration> {
    override fun execute(artifactView: ArtifactView.ViewConfiguration) {
        // With lenient set, unresolvable dependencies are left out of the view's files instead of
        // failing.
        artifactView.lenient(true)
    }
}

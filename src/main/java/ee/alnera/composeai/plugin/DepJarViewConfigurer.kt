/*
 * Narrows an artifact view so resolution returns artifacts whose type attribute is jar.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

/**
 * Configures an `ArtifactView` to request `artifactType = jar`.
 */
internal class DepJarViewConfigurer(private val artifactTypeAttr: Attribute<String>) :
    Action<ArtifactView.ViewConfiguration> {
    override fun execute(artifactView: ArtifactView.ViewConfiguration) {
        // The caller supplies the attribute key; only the requested value is fixed here.
        artifactView.attributes.attribute(artifactTypeAttr, "jar")
    }
}

/*
 * Gradle action that narrows an artifact view to artifacts whose given artifact-type attribute is
 * "jar", selecting packaged jar files.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

internal class ArtifactJarViewConfigurator(private val artifactType: Attribute<String>) :
  Action<ArtifactView.ViewConfiguration> {
  override fun execute(artifactView: ArtifactView.ViewConfiguration) {
    artifactView.attributes.attribute(artifactType, "jar")
  }
}

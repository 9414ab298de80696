package ee.alnera.composeai.plugin

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory

/**
 * DSL configuration for the trace preview plugin. Extends the shared
 * [PreviewExtensionConfig].
 */
abstract class ComposeAiTracePreviewExtension
/**
 * Lets Gradle instantiate this abstract class and inject the ObjectFactory.
 */
@Inject
constructor(extensionName: String, objects: ObjectFactory) :
  PreviewExtensionConfig(extensionName, objects)

/*
 * Turns a directory into a lazy provider backed by PreviewsJsonLookup, so the file check happens
 * when the provider is queried and a missing file yields no value.
 */
package ee.alnera.composeai.plugin

import java.io.File
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal class PreviewsJsonProviderTransformer(private val project: Project) :
  Transformer<Provider<out File>, Directory> {
  override fun transform(dir: Directory): Provider<out File> =
    project.providers.provider(PreviewsJsonLookup(dir))
}

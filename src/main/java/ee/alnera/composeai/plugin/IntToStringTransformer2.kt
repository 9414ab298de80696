/*
 * Maps an Int provider value to its decimal text, so 512 becomes "512".
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

internal object IntToStringTransformer2 : Transformer<String, Int> {
  override fun transform(it: Int): String = it.toString()
}

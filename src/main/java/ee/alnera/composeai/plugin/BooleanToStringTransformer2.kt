/*
 * Gradle transformer mapping a Boolean provider value to "true" or "false".
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

internal object BooleanToStringTransformer2 : Transformer<String, Boolean> {
  override fun transform(it: Boolean): String = it.toString()
}

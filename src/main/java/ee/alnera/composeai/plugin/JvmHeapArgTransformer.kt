/*
 * Turns a heap size in megabytes into a JVM flag, so 512 gives "-Xmx512m".
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

internal object JvmHeapArgTransformer : Transformer<String, Int> {
  override fun transform(it: Int): String = "-Xmx${it}m"
}

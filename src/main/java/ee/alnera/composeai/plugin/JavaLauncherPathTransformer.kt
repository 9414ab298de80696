/*
 * Maps a toolchain Java launcher to the absolute path of its executable, as a string.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.jvm.toolchain.JavaLauncher

internal object JavaLauncherPathTransformer : Transformer<String, JavaLauncher> {
  override fun transform(it: JavaLauncher): String = it.executablePath.asFile.absolutePath
}

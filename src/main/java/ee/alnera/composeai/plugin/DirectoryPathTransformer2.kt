/*
 * Maps a directory provider value to that directory's absolute path, as a plain string.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

internal object DirectoryPathTransformer2 : Transformer<String, Directory> {
  override fun transform(it: Directory): String = it.asFile.absolutePath
}

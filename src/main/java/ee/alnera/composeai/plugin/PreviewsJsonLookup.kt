/*
 * Returns previews.json from the given directory only when it exists as a regular file, otherwise
 * null, which leaves a wrapping provider absent.
 */
package ee.alnera.composeai.plugin

import java.io.File
import java.util.concurrent.Callable
import org.gradle.api.file.Directory

internal class PreviewsJsonLookup(private val dir: Directory) : Callable<File?> {
  override fun call(): File? {
    val f = dir.file("previews.json").asFile
    return if (f.isFile) f else null
  }
}

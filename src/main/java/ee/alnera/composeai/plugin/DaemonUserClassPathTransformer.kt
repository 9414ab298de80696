package ee.alnera.composeai.plugin

import java.io.File
import org.gradle.api.Transformer
import org.gradle.api.file.FileSystemLocation

/** Keeps only the classpath entries whose path starts with one of the given markers. */
internal class DaemonUserClassPathTransformer(private val daemonUserClassMarkers: List<String>) :
  Transformer<String, Set<FileSystemLocation>> {
  /**
   * Plain prefix match on absolute paths. No markers or no matches gives an empty string.
   */
  override fun transform(elements: Set<FileSystemLocation>): String =
    elements
      .map { it.asFile.absolutePath }
      .filter { entry -> daemonUserClassMarkers.any { marker -> entry.startsWith(marker) } }
      .joinToString(File.pathSeparator)
}

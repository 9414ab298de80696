/*
 * Maps a directory provider value to the daemon-launch.json location inside it; the file itself
 * need not exist yet.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

internal object DaemonLaunchFileTransformer : Transformer<RegularFile, Directory> {
  override fun transform(it: Directory): RegularFile = it.file("daemon-launch.json")
}

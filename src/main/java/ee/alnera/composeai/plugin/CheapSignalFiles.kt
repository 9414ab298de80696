package ee.alnera.composeai.plugin

import java.io.File

import org.gradle.api.Project

/**
 * The set of "cheap signal" files for a project: the root version catalog, settings scripts,
 * `gradle.properties` and `local.properties`, plus the module's own build scripts. Only the
 * candidates that exist as regular files are returned, in that order.
 */
internal object CheapSignalFiles {
  internal fun collect(project: Project): List<File> {
    // Linked set keeps insertion order and drops any repeated path.
    val out = linkedSetOf<File>()
    val root = project.rootDir
    listOf(
        "gradle/libs.versions.toml",
        "settings.gradle.kts",
        "settings.gradle",
        "gradle.properties",
        "local.properties",
      )
      .forEach { out.add(File(root, it)) }
    // The module's own build scripts.
    val module = project.projectDir
    // Both script variants are added; any that exist are returned.
    out.add(File(module, "build.gradle.kts"))
    out.add(File(module, "build.gradle"))
    // Missing paths and directories fail isFile, so absent candidates vanish; the result may be
    // empty.
    return out.filter { it.isFile }
  }
}

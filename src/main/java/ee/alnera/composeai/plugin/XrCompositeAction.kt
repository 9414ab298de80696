/*
 * Bakes a composite.png beside each scene.json found in the subdirectories of the renders
 * directory by running an external binary once per scene. Preconditions are checked in order: a
 * binary path that names a file, an existing renders directory, an X display or an xvfb-run
 * wrapper, and at least one scene. A failed check logs at lifecycle level and returns instead of
 * failing the task. Per-scene failures are logged with the process output and left out of the
 * final count.
 */
package ee.alnera.composeai.plugin

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

/**
 * `doLast` action that runs the xr-composite binary over every rendered
 * XR `scene.json` to bake a `composite.png` still next to it.
 */
internal class XrCompositeAction(
  private val binaryProvider: Provider<String>,
  private val rendersDirProvider: Provider<Directory>,
  private val materialsProvider: Provider<String>,
) : Action<Task> {

  override fun execute(task: Task) {
    val binaryPath = binaryProvider.orNull
    val rendersRoot = rendersDirProvider.get().asFile
    if (binaryPath.isNullOrBlank()) {
      task.logger.lifecycle("xr-composite binary not found; skipping XR composite stills")
      return
    }
    val binary = File(binaryPath)
    if (!binary.isFile) {
      task.logger.lifecycle("xr-composite binary not found at $binaryPath; skipping XR composite stills")
      return
    }
    if (!rendersRoot.isDirectory) {
      task.logger.lifecycle("no XR renders dir at $rendersRoot; skipping XR composite stills")
      return
    }
    // The binary runs directly when DISPLAY is set; otherwise it must be wrapped in xvfb-run.
    val hasDisplay = !System.getenv("DISPLAY").isNullOrBlank()
    val xvfbRun =
      if (!hasDisplay) {
        // Fixed install paths are tried first; `which` exiting with 0 means xvfb-run can be
        // launched by its bare name.
        listOf("/usr/bin/xvfb-run", "/usr/local/bin/xvfb-run")
          .map { File(it) }
          .firstOrNull { it.isFile }
          ?.path
          ?: if (
            // Last resort: look up xvfb-run on the PATH.
            ProcessBuilder("which", "xvfb-run").redirectErrorStream(true).start().waitFor() == 0
          )
            "xvfb-run"
          else null
      } else null
    if (!hasDisplay && xvfbRun == null) {
      task.logger.lifecycle(
        "DISPLAY unset and xvfb-run not available; skipping XR composite stills"
      )
      return
    }
    val materialsDir = materialsProvider.orNull
    // Only direct child directories are scanned, so a scene.json at the root or nested deeper is
    // ignored; a null listFiles result yields no scenes.
    val scenes =
      rendersRoot.listFiles()?.filter { it.isDirectory }?.map { File(it, "scene.json") }?.filter { it.isFile }
        ?: emptyList()
    if (scenes.isEmpty()) {
      task.logger.lifecycle("no XR scene.json files under $rendersRoot; nothing to composite")
      return
    }
    var baked = 0
    for (scene in scenes) {
      val outFile = File(scene.parentFile, "composite.png")
      val cmd = mutableListOf<String>()
      // The -a flag lets xvfb-run pick a free server number.
      if (xvfbRun != null) {
        cmd += xvfbRun
        cmd += "-a"
      }
      cmd += binary.absolutePath
      cmd += listOf("--scene", scene.absolutePath, "--out", outFile.absolutePath)
      if (!materialsDir.isNullOrBlank()) {
        cmd += listOf("--materials", materialsDir)
      }
      cmd += listOf("--width", "1280", "--height", "800")
      val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
      // Output is read to the end before waitFor so the merged pipe cannot fill and stall the
      // child; it is shown only on failure.
      val output = process.inputStream.reader().readText()
      val code = process.waitFor()
      // A zero exit without the output file still counts as a failure; with 3 scenes and one
      // composite missing, the summary reads "baked 2 of 3".
      if (code == 0 && outFile.isFile) {
        baked++
      } else {
        task.logger.lifecycle(
          "xr-composite failed for ${scene.parentFile.name} (exit $code); skipping. Output:\n$output"
        )
      }
    }
    task.logger.lifecycle("xr-composite baked $baked of ${scenes.size} XR composite still(s)")
  }
}

package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test

/**
 * Configuration action applied to the `Test` task that renders XR
 * subspace previews to `scene.json` via Robolectric.
 */
internal class XrRenderTestAction(
  private val project: Project,
  private val capVariant: String,
  private val xrRendererClassDirs: ConfigurableFileCollection,
  private val resolvedClasspath: FileCollection,
  private val manifestFile: Provider<String>,
  private val rendersDir: Provider<String>,
  private val rendersDirectory: Provider<Directory>,
  private val discoverTask: TaskProvider<DiscoverPreviewsTask>,
  private val generateRobolectricPropertiesTask: TaskProvider<GenerateRobolectricPropertiesTask>,
  private val useLocalRenderer: Boolean,
) : Action<Test> {

  override fun execute(test: Test) {
    test.group = "compose preview"
    test.description = "Render XR subspace previews to scene.json via Robolectric"

    // Wire the test classpath on top of the AGP unit-test task, if present.
    val agpTestTask = project.tasks.findByName("test${capVariant}UnitTest") as? Test
    // Renderer classes come first; when no AGP unit-test task exists an empty collection stands
    // in, so only renderer classes are scanned.
    test.testClassesDirs =
      xrRendererClassDirs + (agpTestTask?.testClassesDirs ?: project.files())
    val agpTestClasspath = agpTestTask?.classpath ?: project.files()

    // The XR renderer classes ride along with the resolved classpath.
    test.classpath =
      resolvedClasspath.plus(xrRendererClassDirs) +
        (agpTestTask?.testClassesDirs ?: project.files()) +
        agpTestClasspath

    // Only this render test runs; any other test class found in the scanned dirs is excluded.
    test.include("**/XrSubspaceRenderTest.class")
    test.useJUnit()

    test.jvmArgs(agpTestTask?.jvmArgs ?: emptyList<String>())
    // Extra JVM arguments required by the renderer.
    test.jvmArgs(AndroidPreviewClasspath.buildJvmArgs())
    // Without an AGP toolchain the task keeps its default Java launcher.
    agpTestTask?.javaLauncher?.orNull?.let { test.javaLauncher.set(it) }

    // Same Robolectric settings as the other render tasks: NATIVE
    // graphics and a paused looper.
    test.systemProperty("robolectric.graphicsMode", "NATIVE")
    test.systemProperty("robolectric.looperMode", "PAUSED")
    test.systemProperty("robolectric.conscryptMode", "OFF")
    test.systemProperty("robolectric.pixelCopyRenderMode", "hardware")

    // Task-scoped settings read by the renderer via System.getProperty.
    test.systemProperty("roborazzi.test.record", "true")
    // Both providers are read while the task is configured, so their values must be known then.
    test.systemProperty("composeai.render.manifest", manifestFile.get())
    test.systemProperty("composeai.render.outputDir", rendersDir.get())

    // Declaring the directory as output lets Gradle track the scene.json renders for up-to-date
    // checks.
    test.outputs
      .dir(rendersDirectory)
      .withPropertyName("xrRendersDir")

    // Check the test classpath before running.
    test.doFirst(ClasspathValidationAction(test))

    // Discovery and Robolectric property generation must finish before the render test starts.
    test.dependsOn(discoverTask)
    test.dependsOn(generateRobolectricPropertiesTask)
    // Only a build against the in-repo renderer module needs its compile task to run first.
    if (useLocalRenderer) {
      test.dependsOn(":renderer-xr:compile${capVariant}Kotlin")
    }

    // Depend on the consumer's resource processing and AGP unit-test
    // config generation for this variant.
    test.dependsOn(
      project.tasks.matching(PreRenderTaskSpec(capVariant))
    )
  }
}

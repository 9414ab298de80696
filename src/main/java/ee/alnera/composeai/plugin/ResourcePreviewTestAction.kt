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
 * Configuration action applied to the `Test` task that renders Android
 * XML resource previews via Robolectric.
 */
internal class ResourcePreviewTestAction(
  private val project: Project,
  private val capVariant: String,
  private val rendererClassDirs: ConfigurableFileCollection,
  private val resolvedClasspath: FileCollection,
  private val resourcesManifestPath: Provider<String>,
  private val resourcesRendersOutputDir: Provider<String>,
  private val resourcesRendersSubtree: Provider<Directory>,
  private val generateRobolectricPropertiesTask: TaskProvider<GenerateRobolectricPropertiesTask>,
  private val useLocalRenderer: Boolean,
) : Action<Test> {

  override fun execute(test: Test) {
    test.group = "compose preview"
    test.description = "Render Android XML resource previews via Robolectric"

    // Wire the test classpath on top of the AGP unit-test task, if present.
    val agpTestTask = project.tasks.findByName("test${capVariant}UnitTest") as? Test
    // Renderer classes come first; when no AGP unit-test task exists an empty collection stands
    // in, so only renderer classes are scanned for tests.
    test.testClassesDirs =
      rendererClassDirs + (agpTestTask?.testClassesDirs ?: project.files())
    val agpTestClasspath = agpTestTask?.classpath ?: project.files()
    // testClassesDirs only decides which classes are scanned, so the renderer and AGP test class
    // dirs are added to the classpath as well for loading.
    test.classpath =
      resolvedClasspath.plus(rendererClassDirs) +
        (agpTestTask?.testClassesDirs ?: project.files()) +
        agpTestClasspath

    // Only this render test runs; any other test class found in the scanned dirs is excluded.
    test.include("**/ResourcePreviewRenderTest.class")
    test.useJUnit()
    // AGP's JVM arguments are added first, so the renderer's arguments follow them on the command
    // line.
    test.jvmArgs(agpTestTask?.jvmArgs ?: emptyList<String>())
    // Extra JVM arguments required by the renderer.
    test.jvmArgs(AndroidPreviewClasspath.buildJvmArgs())
    // Reuse the Java toolchain of the AGP unit-test task, if it has one.
    agpTestTask?.javaLauncher?.orNull?.let { test.javaLauncher.set(it) }

    // Robolectric settings shared with the sibling render tasks.
    test.systemProperty("robolectric.graphicsMode", "NATIVE")
    test.systemProperty("robolectric.looperMode", "PAUSED")
    test.systemProperty("robolectric.conscryptMode", "OFF")
    test.systemProperty("robolectric.pixelCopyRenderMode", "hardware")
    // Both providers are read while the task is configured, so their values must be known then.
    test.systemProperty("composeai.resources.manifest", resourcesManifestPath.get())
    test.systemProperty("composeai.resources.outputDir", resourcesRendersOutputDir.get())

    // Declaring the subtree as output lets Gradle track the renders for up-to-date checks.
    test.outputs
      .dir(resourcesRendersSubtree)
      .withPropertyName("resourcesRendersDir")

    test.doFirst(ClasspathValidationAction(test))

    // Resolved by name, so a task with this name must exist when the task graph is built.
    test.dependsOn("composePreviewDiscoverAndroidResources")
    test.dependsOn(generateRobolectricPropertiesTask)
    if (useLocalRenderer) {
      // Only a build against the in-repo renderer module needs its compile task to run first.
      test.dependsOn(":renderer-android:compile${capVariant}Kotlin")
    }

    // Depend on the consumer's resource processing and AGP unit-test
    // config generation for this variant.
    test.dependsOn(
      project.tasks.matching(ResourcePreviewTaskSpec(capVariant))
    )
  }
}

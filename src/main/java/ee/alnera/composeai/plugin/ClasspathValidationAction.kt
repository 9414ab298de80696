package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.testing.Test

/**
 * `doFirst` action that checks, via
 * [AndroidPreviewClasspath.validateApplicationOnClasspath], that the
 * application is on the test task's classpath.
 */
internal class ClasspathValidationAction(private val test: Test) : Action<Task> {
  /**
   * Runs at execution time, after configuration has finished setting the classpath.
   */
  override fun execute(task: Task) {
    // Reads the held test's classpath, not the task passed in.
    AndroidPreviewClasspath.validateApplicationOnClasspath(test.classpath.files)
  }
}

package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.testing.Test

/**
 * `doFirst` action attached to the resource-preview render task.
 */
internal class ResourcePreviewValidationAction(private val test: Test) : Action<Task> {
  override fun execute(task: Task) {
  }
}

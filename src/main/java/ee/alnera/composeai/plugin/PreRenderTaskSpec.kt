package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * Matches the consumer's resource-processing and AGP unit-test config
 * tasks for the given variant.
 */
internal class PreRenderTaskSpec(private val capVariant: String) : Spec<Task> {
  /**
   * Names must match exactly; a variant with neither task adds no dependency.
   */
  override fun isSatisfiedBy(task: Task): Boolean =
    task.name == "process${capVariant}Resources" ||
      task.name == "generate${capVariant}UnitTestConfig"
}

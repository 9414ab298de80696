package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * `Spec<Task>` matching tasks whose name is in
 * [ComposePreviewTasks.DESKTOP_RESOURCE_TASK_CANDIDATES].
 */
internal object DesktopResourceTaskFilter : Spec<Task> {
    /**
     * This is an exact, case-sensitive match on the task name alone, regardless of the task's
     * project.
     */
    override fun isSatisfiedBy(element: Task): Boolean =
        element.name in ComposePreviewTasks.DESKTOP_RESOURCE_TASK_CANDIDATES
}

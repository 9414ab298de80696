package ee.alnera.composeai.sample

import java.io.File
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for the sample, since no Gradle distribution can be had here: builds the
 * project with Gradle's ProjectBuilder, evaluates its build.gradle, compiles its Java sources and
 * copies its resources where the java plugin expects them, and runs a named task after the tasks it depends on.
 */
object SampleRunner {
    /** The sample on [dir], with [properties] set as extra properties, as `-P` would set them. */
    fun load(dir: File, properties: Map<String, Any> = emptyMap()): Project {
        val project = ProjectBuilder.builder()
            .withProjectDir(dir)
            .withName("sample")
            .withGradleUserHomeDir(File(dir, "build/gradle-user-home"))
            .build()
        val stubClasses = File(SampleRunner::class.java.protectionDomain.codeSource.location.toURI())
        (properties + ("stubClasses" to stubClasses)).forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        project.apply(mapOf("from" to File(dir, "build.gradle")))
        val sources = project.fileTree("src/main/java").files
        val classes = project.layout.buildDirectory.dir("classes/java/main").get().asFile.apply { mkdirs() }
        val compiler = ToolProvider.getSystemJavaCompiler()
        val options = listOf("-nowarn", "-d", classes.path, "-cp", project.configurations.getByName("compileClasspath").asPath)
        val compiled = compiler.getTask(
            null, null, null, options, null,
            compiler.getStandardFileManager(null, null, null).getJavaFileObjectsFromFiles(sources),
        ).call()
        check(compiled) { "The sample's sources do not compile" }
        project.copy { it.from("src/main/resources").into(project.layout.buildDirectory.dir("resources/main")) }
        return project
    }

    /** Runs [name] after its dependencies, skipping what onlyIf rejects; returns the paths of the tasks that ran. */
    fun run(project: Project, name: String): List<String> {
        val ran = mutableListOf<String>()
        val visited = mutableSetOf<Task>()
        fun visit(task: Task) {
            if (!visited.add(task) || task.state.executed) return
            task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach(::visit)
            val state = (task as TaskInternal).state
            // The outcome tells Gradle that the task's outputs may now be read.
            when {
                task.name in DONE_BY_LOAD -> state.setOutcome(TaskExecutionOutcome.EXECUTED)
                task.onlyIf.isSatisfiedBy(task) -> {
                    task.actions.forEach { it.execute(task) }
                    state.setOutcome(TaskExecutionOutcome.EXECUTED)
                    ran += task.path
                }
                else -> state.setOutcome(TaskExecutionOutcome.SKIPPED).also { println("${task.path} SKIPPED") }
            }
        }
        visit(project.tasks.getByName(name))
        return ran
    }

    /** The java plugin's tasks that [load] does in their place. */
    private val DONE_BY_LOAD = setOf("compileJava", "processResources")

    /** `SampleRunner <task> [<task> ...] [name=value ...]`, on the sample in `example/`, the tasks in the order given. */
    @JvmStatic
    fun main(args: Array<String>) {
        val (assignments, tasks) = args.partition { '=' in it }
        val properties = assignments.associate { it.substringBefore('=') to it.substringAfter('=') }
        val code = try {
            val project = load(File("example").absoluteFile, properties)
            println("Ran: ${tasks.flatMap { run(project, it) }.joinToString()}")
            0
        } catch (failure: Exception) {
            failure.printStackTrace()
            1
        }
        // Gradle's worker threads would keep the JVM alive.
        exitProcess(code)
    }
}

/*
 * Stand-in for the Android Gradle Plugin (id com.android.application), which is another program
 * and not rebuilt here. It registers only the tasks that the preview plugin looks up by name:
 * `processDebugResources` (no action), `generateDebugUnitTestConfig`, which writes
 * com/android/tools/test_config.properties pointing at the module's manifest and resources, and
 * `testDebugUnitTest`, a Test whose classpath holds that file's folder.
 */
package ee.alnera.composeai.stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

class AndroidApplicationStub : Plugin<Project> {
    override fun apply(project: Project) {
        val configDir = project.layout.buildDirectory.dir("intermediates/unit_test_config_directory/debugUnitTest")
        project.tasks.register("processDebugResources")
        val unitTestConfig = project.tasks.register("generateDebugUnitTestConfig") { task ->
            task.outputs.dir(configDir)
            task.doLast {
                val main = project.file("src/main")
                configDir.get().file("com/android/tools/test_config.properties").asFile.apply { parentFile.mkdirs() }
                    .writeText("android_merged_manifest=${main.resolve("AndroidManifest.xml")}\nandroid_merged_resources=${main.resolve("res")}\n")
            }
        }
        project.tasks.register("testDebugUnitTest", Test::class.java) { test ->
            test.testClassesDirs = project.files()
            test.classpath = project.files(unitTestConfig)
        }
    }
}

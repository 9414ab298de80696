/*
 * Sets up preview discovery, rendering and bundling for a desktop JVM module or an Android module,
 * plus a daemon for desktop. apply creates the extension, four renderer configurations and a
 * class-directory collection that starts empty; discovery scans that collection only when it runs.
 * Applying the java plugin or either Android Gradle Plugin id, before or after this plugin,
 * triggers the matching registration. That registration adds the class directories and registers
 * the render tasks. The bundle task decides when it is configured whether the module is Android,
 * and picks its classpath, resources and dependency sources from that.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonBootstrapTask
import java.io.File
import java.util.Properties
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.attributes.Attribute
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test

/**
 * The compose-preview plugin (`ee.alnera.composeai.preview`): creates the `composePreview`
 * extension and the renderer configurations, and registers the preview tasks, the desktop ones
 * with the `java` plugin and the Robolectric ones with the Android Gradle Plugin.
 */
class ComposePreviewPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("composePreview", PreviewExtension::class.java)
        val previewOutputDir = project.layout.buildDirectory.dir("compose-previews")
        // isCanBeConsumed false keeps these configurations out of what other projects may resolve
        // from this one.
        val configurations = RENDERER_CONFIGURATIONS.associateWith { name ->
            project.configurations.create(name) { it.isCanBeConsumed = false }
        }
        // This live collection is filled later by registerDesktop or registerAndroid, and
        // discovery reads it only at execution, so it sees what either added.
        val classDirs = project.objects.fileCollection()
        val discover = project.tasks.register("composePreviewDiscover", DiscoverPreviewsTask::class.java) {
            it.classDirs.from(classDirs)
            it.previewsJson.set(previewOutputDir.map(PreviewsJsonTransformer()))
            it.group = "compose preview"
            it.description = "Find the module's @Preview functions and list them in previews.json"
        }
        // withPlugin runs the action at once if java is already applied, or as soon as it is
        // applied, so this plugin may come first.
        project.pluginManager.withPlugin("java") {
            registerDesktop(project, extension, previewOutputDir, classDirs, discover, configurations)
        }
        ANDROID_PLUGIN_IDS.forEach { id ->
            project.pluginManager.withPlugin(id) {
                registerAndroid(project, previewOutputDir, classDirs, discover, configurations)
            }
        }
        // This configuration action runs only when the task is realized, so the Android check also
        // sees platform plugins applied after this one.
        project.tasks.register("composePreviewBundle", BundlePreviewTask::class.java) { task ->
            val android = ANDROID_PLUGIN_IDS.any(project.pluginManager::hasPlugin)
            // This is null when the module has no such configuration; then the dependency files
            // stay null and the coordinates fall back to an empty map.
            val runtime = project.configurations.findByName(if (android) "debugRuntimeClasspath" else "runtimeClasspath")
            val artifactType = Attribute.of("artifactType", String::class.java)
            // Artifact types are gathered only on Android; otherwise the artifacts are zipped with
            // the EmptyTypeMap provider.
            val typeMap = if (android && runtime != null) {
                runtime.incoming.artifactView(LenientArtifactViewConfigurer).artifacts.resolvedArtifacts.map(ArtifactTypeMapper)
            } else {
                project.provider(EmptyTypeMap)
            }
            // Resources come from src/main/res on Android and from build/resources/main otherwise.
            // The unit-test config task is matched by name through a live collection, so one
            // registered later still counts. The Android classpath is a lambda read later from
            // testDebugUnitTest. The output is the project name plus -previews.png inside
            // compose-previews.
            BundleTaskConfigurer(
                previewOutputDir,
                classDirs,
                if (android) project.provider { project.layout.projectDirectory.dir("src/main/res") }
                else project.layout.buildDirectory.dir("resources/main"),
                runtime?.incoming?.artifactView(
                    if (android) ArtifactAndroidClassesViewConfigurator(artifactType) else DepJarViewConfigurer(artifactType),
                )?.files,
                runtime?.incoming?.artifacts?.resolvedArtifacts?.zip(typeMap, ModuleCoordinateMapper)
                    ?: project.provider { emptyMap() },
                if (android) project.files(project.tasks.matching { it.name == "generateDebugUnitTestConfig" }) else null,
                if (android) { { (project.tasks.findByName("testDebugUnitTest") as? Test)?.classpath } } else null,
                project.gradleListProperty("composePreview.bundle.previewIds"),
                project.gradleProperty("composePreview.bundle.embedDeps").map { it.toBoolean() },
                project,
                if (android) "android" else "desktop",
                PLUGIN_VERSION,
                previewOutputDir.map { it.file("${project.name}-previews.png").asFile },
                discover.name,
                extension,
            ).execute(task)
        }
    }

    private fun registerDesktop(
        project: Project,
        extension: PreviewExtension,
        previewOutputDir: Provider<Directory>,
        classDirs: ConfigurableFileCollection,
        discover: TaskProvider<DiscoverPreviewsTask>,
        configurations: Map<String, Configuration>,
    ) {
        // This needs the java plugin's main source set, which is why registerDesktop is only
        // called from withPlugin("java").
        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        classDirs.from(main.output.classesDirs)
        // The resources directory is read through a provider, so a value set after this call is
        // still seen.
        val resourceDirs = project.files(project.provider { main.output.resourcesDir })
        val runtimeClasspath = { "runtimeClasspath" }
        val renderer = configurations.getValue("composePreviewRenderer")
        val daemon = configurations.getValue("composePreviewDaemon")
        // Each guard pairs one configuration with runtimeClasspath. The render task receives
        // renderGuard, and the daemon task receives daemonGuard.
        val renderGuard = project.tasks.register(
            "composePreviewValidateRenderClasspath",
            ValidateComposePreviewClasspathTask::class.java,
            DesktopClasspathGuardConfigurer(renderer, project, runtimeClasspath),
        )
        val daemonGuard = project.tasks.register(
            "composePreviewValidateDaemonClasspath",
            ValidateComposePreviewClasspathTask::class.java,
            DesktopClasspathGuardConfigurer(daemon, project, runtimeClasspath),
        )
        project.tasks.register(
            "composePreviewRender",
            RenderPreviewsTask::class.java,
            DesktopRenderTaskAction(
                previewOutputDir, project, classDirs, resourceDirs, runtimeClasspath, renderer, discover, renderGuard, extension,
            ),
        )
        // The signal files and the build directory path are gathered when this task is realized,
        // while the output paths stay providers. Fonts live under the Gradle user home, so every
        // build using that home shares them. fontsOffline defaults to "false".
        project.tasks.register("composePreviewDaemonStart", DaemonBootstrapTask::class.java) { task ->
            DesktopDaemonStartAction(
                project,
                extension,
                runtimeClasspath,
                daemon,
                classDirs,
                resourceDirs,
                previewOutputDir.map(OutputDirTransformer()).map(DirectoryPathTransformer),
                File(project.gradle.gradleUserHomeDir, "compose-preview/fonts").absolutePath,
                project.gradleProperty("composePreview.fontsOffline").orElse("false"),
                CheapSignalFiles.collect(project).joinToString(File.pathSeparator) { it.absolutePath },
                previewOutputDir.map(PreviewsJsonTransformer()).map { it.asFile.absolutePath },
                previewOutputDir,
                previewOutputDir.map(DaemonLaunchFileTransformer),
                daemonGuard,
                listOf(project.layout.buildDirectory.get().asFile.absolutePath),
            ).execute(task)
        }
    }

    private fun registerAndroid(
        project: Project,
        previewOutputDir: Provider<Directory>,
        classDirs: ConfigurableFileCollection,
        discover: TaskProvider<DiscoverPreviewsTask>,
        configurations: Map<String, Configuration>,
    ) {
        val capVariant = "Debug"
        // Only the fixed debug variant's javac and Kotlin class directories are added. They are
        // added whether or not they exist, and discovery sees whatever class files are present
        // when it runs.
        classDirs.from(
            project.layout.buildDirectory.dir("intermediates/javac/debug/classes"),
            project.layout.buildDirectory.dir("tmp/kotlin-classes/debug"),
        )
        // An unset property reads as false, because null.toBoolean() is false; only "true" in any
        // letter case turns it on. It is read when each render task is configured.
        val useLocalRenderer = { project.gradleProperty("composePreview.useLocalRenderer").orNull.toBoolean() }
        val robolectricProperties = project.tasks.register(
            "composePreviewGenerateRobolectricProperties",
            GenerateRobolectricPropertiesTask::class.java,
        ) {
            it.outputDir.set(project.layout.buildDirectory.dir("generated/composePreview/robolectric"))
            it.group = "compose preview"
            it.description = "Write robolectric.properties for the Robolectric render tests"
        }
        // flatMap on the task's outputDir carries a task dependency, so anything resolving this
        // classpath runs composePreviewGenerateRobolectricProperties first.
        val resolvedClasspath = { name: String ->
            project.files(configurations.getValue(name), robolectricProperties.flatMap { it.outputDir })
        }
        val resourcesManifest = previewOutputDir.map { it.file("resources.json") }
        val resourceRenders = previewOutputDir.map { it.dir("renders/resources") }
        // Writes resources.json, whose absolute path is then handed to
        // composePreviewRenderAndroidResources.
        project.tasks.register("composePreviewDiscoverAndroidResources", DiscoverAndroidResourcesTask::class.java) {
            it.resDir.set(project.layout.projectDirectory.dir("src/main/res"))
            it.manifestFile.set(resourcesManifest)
            it.group = "compose preview"
            it.description = "List the module's previewable XML resources"
        }
        // A Test task, configured by ResourcePreviewTestAction with the renderer jars, the
        // classpath that includes robolectric.properties, and the renders directory as both a path
        // string and a provider.
        project.tasks.register("composePreviewRenderAndroidResources", Test::class.java) { test ->
            ResourcePreviewTestAction(
                project,
                capVariant,
                project.files(configurations.getValue("composePreviewAndroidRenderer")),
                resolvedClasspath("composePreviewAndroidRenderer"),
                resourcesManifest.map { it.asFile.absolutePath },
                resourceRenders.map(DirectoryPathTransformer),
                resourceRenders,
                robolectricProperties,
                useLocalRenderer(),
            ).execute(test)
        }
        val xrRenders = previewOutputDir.map { it.dir("renders/xr") }
        // Built like the resource task, but it receives the previews.json path and the discover
        // task instead of the resources manifest.
        project.tasks.register("composePreviewRenderXr", Test::class.java) { test ->
            XrRenderTestAction(
                project,
                capVariant,
                project.files(configurations.getValue("composePreviewXrRenderer")),
                resolvedClasspath("composePreviewXrRenderer"),
                previewOutputDir.map(PreviewsJsonTransformer()).map { it.asFile.absolutePath },
                xrRenders.map(DirectoryPathTransformer),
                xrRenders,
                discover,
                robolectricProperties,
                useLocalRenderer(),
            ).execute(test)
            // doLast runs after the test action, so compositing works on the finished XR renders.
            // The binary and the materials directory come from Gradle properties that may be
            // unset.
            test.doLast(
                XrCompositeAction(
                    project.gradleProperty("composePreview.xrCompositeBinary"),
                    xrRenders,
                    project.gradleProperty("composePreview.xrMaterialsDir"),
                ),
            )
        }
    }

    private companion object {
        val RENDERER_CONFIGURATIONS = listOf(
            "composePreviewRenderer",
            "composePreviewDaemon",
            "composePreviewAndroidRenderer",
            "composePreviewXrRenderer",
        )
        /**
         * Either id triggers the Android registration, and the bundle task treats the module as
         * Android when any of them is applied.
         */
        val ANDROID_PLUGIN_IDS = listOf("com.android.application", "com.android.library")
        /**
         * Read once, when the companion initializes, from version.properties beside this class. A
         * missing resource makes !! throw, which fails the class's initialization.
         */
        val PLUGIN_VERSION: String = Properties().apply {
            ComposePreviewPlugin::class.java.getResourceAsStream("version.properties")!!.use { load(it) }
        }.getProperty("version")
    }
}

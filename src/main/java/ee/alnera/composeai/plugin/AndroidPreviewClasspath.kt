package ee.alnera.composeai.plugin

import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.GradleException

/** Checks and JVM arguments of the Robolectric render tests. */
internal object AndroidPreviewClasspath {
    /** Where AGP puts the application's merged manifest and resources on the unit-test classpath. */
    private const val TEST_CONFIG = "com/android/tools/test_config.properties"

    /** Fails unless a classpath directory or jar holds [TEST_CONFIG]. */
    fun validateApplicationOnClasspath(files: Set<File>) {
        val found = files.any { file ->
            if (file.isDirectory) File(file, TEST_CONFIG).isFile
            else file.isFile && file.name.endsWith(".jar") && ZipFile(file).use { it.getEntry(TEST_CONFIG) != null }
        }
        if (!found) {
            throw GradleException(
                "$TEST_CONFIG is not on the render test classpath, so the application's merged manifest and " +
                    "resources are missing: set testOptions.unitTests.isIncludeAndroidResources = true in the android block.",
            )
        }
    }

    /** The JVM arguments Robolectric's renderer needs on JDK 17. */
    fun buildJvmArgs(): List<String> =
        listOf("java.lang", "java.util", "java.io", "java.lang.reflect").map { "--add-opens=java.base/$it=ALL-UNNAMED" } +
            "-Djava.awt.headless=true"
}

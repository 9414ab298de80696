package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/**
 * Formats a heap size in megabytes as the `-Xmx` JVM flag.
 */
internal object HeapArgFormatter : Transformer<String, Int> {
    /**
     * For example, 2048 becomes `-Xmx2048m`. The value is not range-checked.
     */
    override fun transform(megabytes: Int): String = "-Xmx${megabytes}m"
}

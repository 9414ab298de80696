package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/**
 * Top-level [Transformer] that renders a `Boolean` value as the bare
 * `toString` form (`"true"` / `"false"`).
 */
internal object BooleanAsStringTransformer : Transformer<String, Boolean> {
    /**
     * The output is always lowercase, for example `"true"` or `"false"`.
     */
    override fun transform(flag: Boolean): String = flag.toString()
}

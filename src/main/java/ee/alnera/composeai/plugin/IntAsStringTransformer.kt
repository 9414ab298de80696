package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/**
 * Top-level [Transformer] that renders an `Int` value as its decimal
 * string form.
 */
internal object IntAsStringTransformer : Transformer<String, Int> {
    /**
     * For example, 512 becomes `"512"`, and negative values keep their minus sign.
     */
    override fun transform(value: Int): String = value.toString()
}

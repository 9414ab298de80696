package ee.alnera.composeai.plugin

import java.util.concurrent.Callable

/**
 * Supplies an empty `Map<String, String>` (component displayName → `aar`/`jar`).
 */
internal object EmptyTypeMap : Callable<Map<String, String>> {
    /**
     * With this map, every module coordinate falls back to type `jar`.
     */
    override fun call(): Map<String, String> = emptyMap()
}

package ee.alnera.composeai.plugin

import java.util.function.BiFunction
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult

/**
 * Maps each [ResolvedArtifactResult]'s absolute file path to a coordinate string
 * (`maven:group:module:version:type` for module components,
 * `project:path` for project components, `unknown:displayName` otherwise).
 *
 * The second argument is the `displayName → "aar"/"jar"` map from
 * [ArtifactTypeMapper]; module components missing from it default to `jar`.
 */
internal object ModuleCoordinateMapper : BiFunction<Set<ResolvedArtifactResult>, Map<String, String>, Map<String, String>> {
    override fun apply(artifacts: Set<ResolvedArtifactResult>, typeByComponentMap: Map<String, String>): Map<String, String> =
        artifacts.associate { artifact ->
            val id = artifact.id.componentIdentifier
            val coord = when (id) {
                is ModuleComponentIdentifier -> {
                    // The key is the component displayName, matching ArtifactTypeMapper's keys. A
                    // missing entry falls back to jar, so `g:m:1.0` with an `aar` entry gives
                    // `maven:g:m:1.0:aar`.
                    val type = typeByComponentMap[id.displayName] ?: "jar"
                    "maven:${id.group}:${id.module}:${id.version}:${type}"
                }
                is ProjectComponentIdentifier -> "project:${id.projectPath}"
                else -> "unknown:${id.displayName}"
            }
            // The key is the absolute file path. If two artifacts share a path, the later one's
            // coordinate wins.
            artifact.file.absolutePath to coord
        }
}

package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.artifacts.result.ResolvedArtifactResult

/**
 * `Transformer<Map<String, String>, Set<ResolvedArtifactResult>>` that
 * records per-component artifact type (`aar` vs `jar`) keyed by
 * component display name. The `coordMapProvider` consumes the map to
 * pick the type part of module coordinates.
 */
internal object ArtifactTypeMapper : Transformer<Map<String, String>, Set<ResolvedArtifactResult>> {
    override fun transform(artifacts: Set<ResolvedArtifactResult>): Map<String, String> =
        artifacts.associate { artifact ->
            val displayName = artifact.id.componentIdentifier.displayName
            // The suffix check ignores case, so `lib.AAR` counts as aar. When a component has
            // several artifacts, the last one iterated sets its type.
            displayName to (if (artifact.file.name.endsWith(".aar", true)) "aar" else "jar")
        }
}

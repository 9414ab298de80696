package ee.alnera.composeai.plugin

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Shared DSL base of the preview plugins' extensions: the `enabled` switch that the only-if specs
 * read.
 */
abstract class PreviewExtensionConfig(val extensionName: String, objects: ObjectFactory) {
    val enabled: Property<Boolean> = objects.property(Boolean::class.javaObjectType).convention(true)
}

/**
 * The main plugin's extension, registered as `composePreview`, with a `daemon { }` block.
 */
abstract class PreviewExtension @Inject constructor(objects: ObjectFactory) :
    PreviewExtensionConfig("composePreview", objects) {
    val daemon: DaemonSpec = objects.newInstance(DaemonSpec::class.java)

    fun daemon(action: Action<in DaemonSpec>) = action.execute(daemon)
}

/**
 * Settings of the desktop preview daemon; each has a convention, so an empty block works.
 */
abstract class DaemonSpec {
    abstract val enabled: Property<Boolean>
    abstract val maxHeapMb: Property<Int>
    abstract val maxRendersPerSandbox: Property<Int>
    abstract val warmSpare: Property<Boolean>

    init {
        enabled.convention(true)
        maxHeapMb.convention(1024)
        maxRendersPerSandbox.convention(50)
        warmSpare.convention(true)
    }
}

package ee.alnera.composeai.plugin

import ee.alnera.composeai.sample.SampleRunner
import groovy.json.JsonSlurper
import java.io.File
import java.lang.reflect.Proxy
import org.gradle.api.Project

/** A copy of the sample in [dir], loaded by the runner with [properties] as Gradle properties. */
fun sample(dir: File, vararg properties: Pair<String, Any>): Project {
    File("example").listFiles()!!.filter { it.name != "build" }.forEach { it.copyRecursively(File(dir, it.name)) }
    return SampleRunner.load(dir, properties.toMap())
}

@Suppress("UNCHECKED_CAST")
fun File.json(): Map<String, Any> = JsonSlurper().parse(this) as Map<String, Any>

/** An instance of the Gradle interface [T] whose getters answer [values] by method name. */
inline fun <reified T> fake(vararg values: Pair<String, Any>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            else -> values.toMap()[method.name]
        }
    } as T

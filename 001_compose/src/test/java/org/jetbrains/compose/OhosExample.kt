package org.jetbrains.compose

import kotlin.system.exitProcess
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

/**
 * Builds a project as Gradle would, with `compose.ohos { skia() }` against a ui artifact published
 * for both backends, and prints what the plugin configured.
 */
fun main() {
    val fixture = OhosFixture(uiMetadata = "supported=skia,fusion-renderer\ndefault=fusion-renderer\nmode=both")
    fixture.compose.ohos { skia() }
    fixture.evaluate()
    val target = fixture.kmp.targets.getByName("ohosArm64") as KotlinNativeTarget
    println("cinterop options: " + target.compilations.getByName("main").cinterops.map { it.extraOpts })
    println("linker options: " + target.binaries.map { "${it.name} ${it.linkerOpts}" })
    println("native cache: " + fixture.project.extensions.extraProperties.properties.filterKeys { it.startsWith("kotlin.native") })
    println(fixture.generate("generateOhosRendererBackendEntryPoint"))
    println(fixture.generate("generateKnRenderBackend"))
    exitProcess(0) // Gradle's services keep threads alive
}

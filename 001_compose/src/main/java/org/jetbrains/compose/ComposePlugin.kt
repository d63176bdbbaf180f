/*
 * Registers an OhosDependencies object as the `compose` extension. After evaluation, and only for
 * projects with an OHOS target, it picks a render backend and wires the build for it. The backend
 * is checked against metadata read from the ui artifact. That backend and the Skiko version
 * derived from it then drive version alignment, linker options, entry point generation, sibling
 * Skiko setup, exclusion of the opposite Skiko artifacts and, for shared libraries, a generated
 * backend constant.
 */
package org.jetbrains.compose

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.compose.ohos.configureOhosFusionLinkerOpts
import org.jetbrains.compose.ohos.configureOhosRendererBackendEntryPoint
import org.jetbrains.compose.ohos.configureOhosSkikoSiblingCInterops
import org.jetbrains.compose.ohos.configureOhosSkikoSiblingCompileLink
import org.jetbrains.compose.ohos.configureOhosVersionAlignment
import org.jetbrains.compose.ohos.hasOhosTarget
import org.jetbrains.compose.ohos.isOhosSkikoOverlayEnabled
import org.jetbrains.compose.ohos.producesOhosSharedLibrary
import org.jetbrains.compose.ohos.shouldWipeOppositeSkikoArtifact
import org.jetbrains.compose.ohos.siblingSkikoArtifactId
import org.jetbrains.compose.ohos.SKIKO_MAVEN_GROUP
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

/** The Compose version this plugin is built for. */
val composeVersion: String get() = ComposeBuildConfig.composeVersion

/** Plugin `org.jetbrains.compose`: the `compose` extension, and the OHOS render backend wiring after evaluation. */
class ComposePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val dependencies = OhosDependencies(project)
        project.extensions.add("compose", dependencies)
        // Deferred to afterEvaluate so that values set in the `compose.ohos` block of the build
        // script are already in place when the backend is chosen.
        project.afterEvaluate {
            if (hasOhosTarget()) configureOhos(dependencies)
        }
    }

    private fun Project.configureOhos(dependencies: OhosDependencies) {
        val kmp = extensions.getByType(KotlinMultiplatformExtension::class.java)
        val metadata = loadOhosRenderBackendMetadata()
        val property = findProperty("rendererBackend")?.toString()
        // The second value only names where the choice came from, for the validation message;
        // `-PrendererBackend=skia` wins over a DSL fusionRenderer() call because the property is
        // checked first.
        val (backend, source) = when {
            property != null -> property to "-PrendererBackend"
            dependencies.selectedBackend != null -> dependencies.selectedBackend!! to "the compose.ohos DSL"
            else -> metadata.defaultBackend to "the default of ${metadata.coordinate}"
        }
        validateOhosRenderBackendSelection(backend, source, metadata)
        // Only the version set for the chosen backend counts; if that is null,
        // defaultSkikoVersion() supplies it, even when the other backend has a version set.
        val skikoVersion = (if (backend == "skia") dependencies.skiaVersion else dependencies.fusionRendererVersion)
            ?: dependencies.defaultSkikoVersion()

        configureOhosVersionAlignment(skikoVersion)
        configureOhosFusionLinkerOpts(kmp, backend)
        configureOhosRendererBackendEntryPoint(kmp, backend)
        configureOhosSkikoSiblingCInterops(kmp, backend, skikoVersion, metadata)
        configureOhosSkikoSiblingCompileLink(kmp, backend, skikoVersion, metadata)
        if (shouldWipeOppositeSkikoArtifact(backend, metadata, isOhosSkikoOverlayEnabled(backend))) {
            val opposite = listOf("ohosarm64", "ohosx64").mapNotNull { siblingSkikoArtifactId(backend, it) }
            // configureEach also reaches ohos configurations created later, and the name match
            // ignores case, so names such as ohosArm64CompileKlibraries are covered.
            configurations.matching { it.name.contains("ohos", ignoreCase = true) }.configureEach {
                opposite.forEach { exclude(mapOf("group" to SKIKO_MAVEN_GROUP, "module" to it)) }
            }
        }
        if (producesOhosSharedLibrary()) {
            val generatedDir = layout.buildDirectory.dir("generated/compose/knRenderBackend/kotlin")
            val generateTask = tasks.register("generateKnRenderBackend", GenerateKnRenderBackendTask::class.java) {
                backendEnum.set(if (backend == "skia") "SKIA" else "FUSION_RENDERER")
                outputDir.set(generatedDir)
            }
            kmp.sourceSets
                .matching { it.name == "ohosArm64Main" || it.name == "ohosX64Main" }
                .configureEach { kotlin.srcDir(generateTask.map { it.outputDir }) }
        }
    }
}

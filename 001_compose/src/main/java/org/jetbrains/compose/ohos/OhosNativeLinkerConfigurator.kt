/*
 * Configures OHOS native builds from the rendererBackend string. For "fusion-renderer", it appends
 * a fixed list of system-library linker flags to every binary of native targets whose name
 * contains "ohos". It also registers a task that writes a Kotlin file exporting a C-named function
 * that returns the backend id. That output directory is added as a source dir for the
 * ohosArm64Main and ohosX64Main source sets. Because configureEach and matching are lazy, targets,
 * binaries and source sets created after these calls are still covered.
 */
package org.jetbrains.compose.ohos

import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

internal val FUSION_RENDERER_LINKER_OPTS = listOf(
    "-lnative_drawing",
    "-licu",
    "-lpixelmap",
    "-lpixelmap_ndk.z",
    "-lace_napi.z",
    "-lhilog_ndk.z",
    "-limage_source",
    "-lrawfile.z",
    "-lohresmgr",
    "-lhitrace_ndk.z",
    "-luv",
    "-lnative_window",
    "-lunwind",
)

internal fun Project.configureOhosFusionLinkerOpts(
    kmp: KotlinMultiplatformExtension,
    rendererBackend: String,
) {
    // This is an exact match, so every other backend gets no extra linker flags.
    if (rendererBackend != "fusion-renderer") return
    kmp.targets.withType(KotlinNativeTarget::class.java).configureEach {
        if (!name.contains("ohos", ignoreCase = true)) return@configureEach
        binaries.configureEach {
            linkerOpts.addAll(FUSION_RENDERER_LINKER_OPTS)
        }
        logger.lifecycle("ComposePlugin: applied fusion-renderer linker options to ${this@configureEach.name}")
    }
}

internal fun Project.configureOhosRendererBackendEntryPoint(
    kmp: KotlinMultiplatformExtension,
    rendererBackend: String,
) {
    // 0 for skia, 1 for every other backend.
    val rendererBackendId = if (rendererBackend == "skia") 0 else 1
    val generatedSourceRoot = layout.buildDirectory.dir("generated/compose/ohosRendererBackend/kotlin")
    val generateTask = tasks.register("generateOhosRendererBackendEntryPoint") {
        // Declaring both values as inputs makes Gradle rerun the task when the backend changes,
        // instead of treating the output as up to date.
        inputs.property("rendererBackend", rendererBackend)
        inputs.property("rendererBackendId", rendererBackendId)
        outputs.dir(generatedSourceRoot)
        doLast {
            val generatedFile = generatedSourceRoot.get()
                .file("org/jetbrains/compose/ohos/generated/RendererBackendEntryPoint.kt")
                .asFile
            // The package path is nested, so its directories may not exist yet.
            generatedFile.parentFile.mkdirs()
            // trimMargin removes everything up to and including each "|", which leaves the
            // generated file unindented.
            generatedFile.writeText(
                """
                    |package org.jetbrains.compose.ohos.generated
                    |
                    |import kotlin.experimental.ExperimentalNativeApi
                    |
                    |@OptIn(ExperimentalNativeApi::class)
                    |@CName("androidx_compose_ui_arkui_ArkUIViewController_getRendererTypeId")
                    |fun composeOhosRendererBackendId(): Int = $rendererBackendId
                    |""".trimMargin(),
            )
        }
    }
    // Mapping the task provider carries a task dependency, so compiling these source sets runs the
    // generator first.
    kmp.sourceSets
        .matching { it.name == "ohosArm64Main" || it.name == "ohosX64Main" }
        .configureEach { kotlin.srcDir(generateTask.map { generatedSourceRoot.get() }) }
}

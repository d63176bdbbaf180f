/*
 * Gradle task that writes one Kotlin source file declaring a backend enum, a constant set to the
 * configured backend, and a C-exported function returning that backend's id. Gradle tracks
 * backendEnum as input and outputDir as output, so a changed name triggers regeneration.
 */
package org.jetbrains.compose

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

// Generates Kotlin constant for render backend and exports it to native side
abstract class GenerateKnRenderBackendTask : DefaultTask() {
    @get:Input
    abstract val backendEnum: Property<String>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generate() {
        // The name is pasted verbatim as an enum entry, so it must be exactly SKIA or
        // FUSION_RENDERER for the output to compile; FUSION_RENDERER yields id 1.
        val backend = backendEnum.get()
        val out = outputDir.get().asFile
        // The directory path mirrors the generated package declaration.
        val pkgDir = File(out, "org/jetbrains/compose/ohos/internal")
        pkgDir.mkdirs()

        val file = File(pkgDir, "KnRenderBackendNative.kt")
        // Emitting a literal dollar leaves the templates in the generated println for native
        // runtime evaluation instead of expanding them here.
        val es = '$' // escape for string template inside generated code
        file.writeText(
            """
            package org.jetbrains.compose.ohos.internal

            import kotlin.OptIn
            import kotlin.experimental.ExperimentalNativeApi

            internal enum class KnRenderBackend(val id: Int) {
                SKIA(0),
                FUSION_RENDERER(1),
            }

            internal val KN_RENDER_BACKEND: KnRenderBackend = KnRenderBackend.$backend

            @OptIn(ExperimentalNativeApi::class)
            @CName("kn_get_render_backend_id")
            fun kn_get_render_backend_id(): Int {
                // Single log for runtime tracking
                println("kn_get_render_backend_id backend=${es}KN_RENDER_BACKEND id=${es}{KN_RENDER_BACKEND.id}")
                return KN_RENDER_BACKEND.id
            }
            """.trimIndent() + "\n"
        )
    }
}

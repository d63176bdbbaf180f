// Stand-in for the OHOS Maven repository and an OHOS project: writes the artifacts the plugin resolves
// into a file repository and builds a Kotlin multiplatform project on it with ProjectBuilder.
package org.jetbrains.compose

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

const val SKIKO_VERSION = "0.150.1-0.1.0-05"

/**
 * A Kotlin multiplatform project with this plugin and an `ohosArm64` target (a named linuxArm64
 * target), on a file Maven repository of the OHOS artifacts: ui-ohosarm64 with [uiMetadata] as its
 * render backend properties (none: a legacy artifact), and the Skiko klibs [skikoArtifacts].
 */
class OhosFixture(
    uiMetadata: String? = "supported=skia,fusion-renderer\ndefault=fusion-renderer",
    skikoArtifacts: List<String> = listOf("skiko-ohosarm64", "skiko-ohosarm64-fusionrenderer"),
    properties: Map<String, String> = emptyMap(),
) {
    val dir: File = Files.createTempDirectory("ohos").toFile()
    val project: Project = ProjectBuilder.builder().withProjectDir(File(dir, "app")).build()
    val kmp: KotlinMultiplatformExtension
    val compose: OhosDependencies

    init {
        publish("org.jetbrains.compose.ui", "ui-ohosarm64", composeVersion, "jar",
            uiMetadata?.let { mapOf(OHOS_RENDER_BACKEND_METADATA_PATH to it) } ?: mapOf("default/manifest" to ""))
        skikoArtifacts.forEach {
            publish("org.jetbrains.skiko", it, SKIKO_VERSION, "klib", mapOf("default/manifest" to "unique_name=$it",
                "default/linkdata/module" to "m", "default/ir/bodies.knb" to "ir", "default/targets/ohos_arm64/native/skiko.bc" to "bc"))
        }
        properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        project.repositories.maven { url = File(dir, "repo").toURI() }
        project.plugins.apply("org.jetbrains.kotlin.multiplatform")
        kmp = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
        kmp.linuxArm64("ohosArm64") {
            compilations.getByName("main").cinterops.create("native")
            binaries.sharedLib()
        }
        project.plugins.apply("org.jetbrains.compose")
        compose = project.extensions.getByName("compose") as OhosDependencies
    }

    /** Runs what the plugin does after the project is evaluated. */
    fun evaluate() = (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)

    /** Runs the actions of the task [name] and returns the text of the files it generated. */
    fun generate(name: String): String {
        val task = project.tasks.getByName(name)
        task.actions.forEach { it.execute(task) }
        return task.outputs.files.asFileTree.files.joinToString("\n") { it.readText() }
    }

    private fun publish(group: String, artifact: String, version: String, packaging: String, entries: Map<String, String>) {
        val moduleDir = File(dir, "repo/${group.replace('.', '/')}/$artifact/$version").apply { mkdirs() }
        File(moduleDir, "$artifact-$version.pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$artifact</artifactId>" +
                "<version>$version</version><packaging>$packaging</packaging></project>",
        )
        ZipOutputStream(File(moduleDir, "$artifact-$version.$packaging").outputStream()).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
    }
}

/*
 * Checks the plugin end to end on OhosFixture projects. Each test writes ui metadata and Skiko
 * klibs into a file repository, applies the DSL or properties, runs the after-evaluate hook and
 * inspects what the plugin left behind. The private helpers read that state from the ohosArm64
 * target: forced module versions, cinterop options, main dependencies and Skiko exclude rules.
 * When evaluation throws, they collect the failure messages instead.
 */
package org.jetbrains.compose

import java.io.File
import java.util.zip.ZipFile
import org.jetbrains.compose.ohos.sha1Hex
import org.jetbrains.compose.ohos.sha256Hex
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposePluginTest {
    /**
     * Metadata of a ui artifact built for both backends, with fusion-renderer as the default and
     * mode=both.
     */
    private val both = "supported=skia,fusion-renderer\ndefault=fusion-renderer\nmode=both"

    private val OhosFixture.target get() = kmp.targets.getByName("ohosArm64") as KotlinNativeTarget

    private fun OhosFixture.forced() = project.configurations.getByName("ohosArm64CompileKlibraries").resolutionStrategy.forcedModules
        .map { "${it.name}:${it.version}" }

    private fun OhosFixture.cinteropOptions() = target.compilations.getByName("main").cinterops.map { it.extraOpts }

    private fun OhosFixture.mainDependencies() =
        project.configurations.getByName("ohosArm64MainImplementation").dependencies.map { it.name }

    private fun OhosFixture.wiped() = project.configurations.getByName("ohosArm64CompileKlibraries").excludeRules
        .filter { it.group == "org.jetbrains.skiko" }.map { it.module }

    private fun OhosFixture.failure(): String =
        generateSequence(runCatching { evaluate() }.exceptionOrNull()) { it.cause }.joinToString(" / ") { it.message.orEmpty() }

    @Test
    fun `the DSL picks backend and version, a property overrides the DSL`() {
        val skia = OhosFixture("supported=skia\ndefault=skia").apply { compose.ohos { skia("1.2.3") }; evaluate() }
        assertTrue(skia.generate("generateOhosRendererBackendEntryPoint").contains("fun composeOhosRendererBackendId(): Int = 0"))
        assertTrue(skia.generate("generateKnRenderBackend").contains("KN_RENDER_BACKEND: KnRenderBackend = KnRenderBackend.SKIA"))
        assertTrue(skia.forced().containsAll(listOf("skiko-ohosarm64:1.2.3", "ui-ohosarm64:$composeVersion")))
        // distinct collapses the linker options of all binaries, so a single empty list means no
        // binary got any linker option under skia.
        assertEquals(listOf(emptyList<String>()), skia.target.binaries.map { it.linkerOpts }.distinct())

        // The property picks fusion-renderer over the DSL's skia, so the skia version 1.2.3 is not
        // used and Skiko is forced to the 9.9 from ohosSkikoVersion.
        val fusion = OhosFixture(properties = mapOf("rendererBackend" to "fusion-renderer", "ohosSkikoVersion" to "9.9"))
            .apply { compose.ohos { skia("1.2.3") }; evaluate() }
        assertTrue(fusion.generate("generateOhosRendererBackendEntryPoint").contains("Int = 1"))
        assertTrue(fusion.generate("generateKnRenderBackend").contains("= KnRenderBackend.FUSION_RENDERER"))
        assertTrue(fusion.forced().contains("skiko-ohosarm64:9.9"))
        fusion.target.binaries.forEach { assertTrue(it.linkerOpts.containsAll(listOf("-lnative_drawing", "-lunwind"))) }
    }

    @Test
    fun `metadata decides the default and rejects what it does not support`() {
        // With no metadata file in the ui jar, the backend falls back to fusion-renderer.
        val legacy = OhosFixture(uiMetadata = null).apply { evaluate() }
        assertTrue(legacy.generate("generateKnRenderBackend").contains("= KnRenderBackend.FUSION_RENDERER"))
        val mismatch = OhosFixture("supported=skia\ndefault=skia").apply { compose.ohos { fusionRenderer() } }.failure()
        assertTrue(mismatch, mismatch.contains("Requested backend 'fusion-renderer' from the compose.ohos DSL") &&
            mismatch.contains("only supports [skia]"))
        val invalid = OhosFixture("supported=skia\ndefault=fusion-renderer").failure()
        assertTrue(invalid, invalid.contains("invalid OHOS render backend metadata: default=fusion-renderer"))
        // Two ui versions in one OHOS configuration fail evaluation, and the message lists both.
        val twoVersions = OhosFixture().apply {
            listOf("1.0", "1.1").forEach { project.dependencies.add("ohosArm64MainImplementation", "org.jetbrains.compose.ui:ui:$it") }
        }.failure()
        assertTrue(twoVersions, twoVersions.contains("Multiple Compose versions were declared for OHOS configurations: [1.0, 1.1]"))
    }

    @Test
    fun `mode both wires the sibling klib into every cinterop, guards the cache and wipes the opposite artifact`() {
        // A second cinterop checks that the sibling klib reaches every cinterop, not just the
        // first one.
        val fixture = OhosFixture(both).apply {
            target.compilations.getByName("main").cinterops.create("second")
            compose.ohos { skia() }
            evaluate()
        }
        val klib = "skiko-ohosarm64-fusionrenderer-$SKIKO_VERSION.klib"
        // The extra options of each cinterop are exactly `-library` followed by the path of the
        // sibling klib.
        assertEquals(2, fixture.cinteropOptions().count { it.size == 2 && it[0] == "-library" && it[1].endsWith(klib) })
        assertEquals("none", fixture.project.extensions.extraProperties["kotlin.native.cacheKind.ohos_arm64"])
        assertEquals(listOf("skiko-ohosarm64-fusionrenderer", "skiko-ohosx64-fusionrenderer"), fixture.wiped())
        // Asking a configuration created after evaluation for the api module yields only the plain
        // skiko-ohosarm64 klib.
        val probe = fixture.project.configurations.create("ohosProbe")
        fixture.project.dependencies.add("ohosProbe", "org.jetbrains.skiko:skiko-ohosarm64-api:$SKIKO_VERSION")
        assertEquals(listOf("skiko-ohosarm64-$SKIKO_VERSION.klib"), probe.resolve().map { it.name })
        // Metadata without a mode line still gives the single cinterop the sibling `-library`
        // option under skia.
        val modeUnstated = OhosFixture().apply { compose.ohos { skia() }; evaluate() }
        assertTrue(modeUnstated.cinteropOptions().single().contains("-library"))
    }

    @Test
    fun `fusion overlay puts api and overlay on the classpath instead of the sibling and the wipe`() {
        // No DSL call is made, so the metadata default fusion-renderer with mode both takes the
        // overlay path.
        val fixture = OhosFixture(both).apply { evaluate() }
        assertTrue(fixture.mainDependencies().containsAll(listOf("skiko-ohosarm64-api", "skiko-ohosarm64-fusionrenderer")))
        assertEquals(listOf(emptyList<String>()), fixture.cinteropOptions())
        assertEquals(emptyList<String>(), fixture.wiped())
    }

    @Test
    fun `the experimental path links a metadata-only sibling served from a local repository`() {
        // The two properties switch on the path that publishes a trimmed sibling into a repository
        // under the build directory.
        val fixture = OhosFixture(both, properties = mapOf("compose.ohos.experimentalSiblingIrOnlyLink" to "true",
            "compose.ohos.fallbackProjectReposInstalled" to "true")).apply { compose.ohos { skia() }; evaluate() }
        val id = "skiko-ohosarm64-fusionrenderer-composeironly"
        val moduleDir = File(fixture.project.layout.buildDirectory.get().asFile,
            "compose/ohos-skiko-sibling-ir-repo/org/jetbrains/skiko/$id/$SKIKO_VERSION")
        val klib = File(moduleDir, "$id-$SKIKO_VERSION.klib")
        // The published klib keeps only the manifest and link data entries of the four in the
        // source klib.
        assertEquals(listOf("default/manifest", "default/linkdata/module"), ZipFile(klib).use { zip -> zip.entries().toList().map { it.name } })
        val module = File(moduleDir, "$id-$SKIKO_VERSION.module").readText()
        // The Gradle module file must record the SHA-256 and SHA-1 of the klib and its byte size.
        listOf(klib.sha256Hex(), klib.sha1Hex(), "\"size\": ${klib.length()}").forEach { assertTrue(module.contains(it)) }
        assertTrue(File(moduleDir, "$id-$SKIKO_VERSION.pom").readText().contains("<artifactId>$id</artifactId>"))
        assertTrue(fixture.mainDependencies().containsAll(listOf("skiko-ohosarm64", id)))
        assertEquals(listOf(emptyList<String>()), fixture.cinteropOptions())
    }

    @Test
    fun `a sibling that does not resolve fails the build`() {
        // Only the plain Skiko klib is published, so the fusionrenderer sibling cannot resolve.
        val failure = OhosFixture(both, skikoArtifacts = listOf("skiko-ohosarm64")).apply { compose.ohos { skia() } }.failure()
        assertTrue(failure, failure.contains("org.jetbrains.skiko:skiko-ohosarm64-fusionrenderer:$SKIKO_VERSION"))
    }
}

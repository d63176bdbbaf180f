/*
 * Adds a sibling Skiko klib to the cinterops of the ohosArm64 and ohosX64 main compilations by
 * appending "-library <path>" to each cinterop's extra options. Four project-wide gates run first,
 * in this order: the opt-out property, the published mode in the metadata, the overlay check, and
 * the experimental IR-only link check. Each gate that skips logs why and returns before any target
 * is touched. Each target is then wired on its own, and it is passed over when it is absent, not a
 * native target, has no arch token, has no cinterops or has no sibling artifact id.
 */
package org.jetbrains.compose.ohos

import org.gradle.api.Project
import org.jetbrains.compose.OhosRenderBackendMetadata
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

internal fun Project.isOhosSiblingCInteropAutoWireEnabled(): Boolean {
    // When the property is absent, raw is null and wiring stays enabled. Only "false" or "0" turn
    // it off, after trimming and ignoring case, so " FALSE " disables it while "no" does not.
    val raw = findProperty("compose.ohos.autoSiblingCInterop")?.toString()?.trim()?.lowercase()
    return raw != "false" && raw != "0"
}

internal fun Project.configureOhosSkikoSiblingCInterops(
    kmp: KotlinMultiplatformExtension,
    rendererBackend: String,
    skikoVersion: String,
    metadata: OhosRenderBackendMetadata? = null,
) {
    if (!isOhosSiblingCInteropAutoWireEnabled()) {
        logger.lifecycle("ComposePlugin: Skiko sibling cinterop auto-wire disabled (compose.ohos.autoSiblingCInterop=false)")
        return
    }
    // A null metadata skips this gate, so wiring continues and the final log reports
    // "library-default".
    if (metadata != null && !metadata.needsSiblingKlib()) {
        logger.info(
            "ComposePlugin: skip Skiko sibling cinterop wiring (ui published mode=${metadata.publishedMode})",
        )
        return
    }
    if (isOhosSkikoOverlayEnabled(rendererBackend)) {
        logger.lifecycle(
            "ComposePlugin: skip Skiko sibling cinterop wiring (skikoOverlay=true; api on main graph)",
        )
        return
    }
    // This gate applies only when the metadata's published mode is "both"; with null metadata it
    // never skips.
    if (metadata?.needsSiblingKlib() == true &&
        isOhosExperimentalSiblingIrOnlyLinkEnabled()
    ) {
        logger.lifecycle(
            "ComposePlugin: skip Skiko sibling cinterop wiring " +
                "(experimental IR-only compile/link already provides sibling unique_name)",
        )
        return
    }
    listOf("ohosArm64", "ohosX64").forEach { targetName ->
        val target = kmp.targets.findByName(targetName) as? KotlinNativeTarget ?: return@forEach
        val archToken = ohosArchTokenForTarget(targetName) ?: return@forEach
        val mainCompilation = target.compilations.getByName("main")
        val cinteropNames = mainCompilation.cinterops.names.toList()
        // With no cinterops there is nothing to pass the klib to.
        if (cinteropNames.isEmpty()) return@forEach

        // Only wire when a sibling Skiko artifact exists for this backend/arch.
        siblingSkikoArtifactId(rendererBackend, archToken) ?: return@forEach
        val siblingKlib = resolveOhosSkikoSiblingKlib(
            rendererBackend = rendererBackend,
            archToken = archToken,
            skikoVersion = skikoVersion,
        )
        // Every cinterop in the main compilation receives the same klib path.
        cinteropNames.forEach { cinteropName ->
            mainCompilation.cinterops.getByName(cinteropName).extraOpts(
                "-library",
                siblingKlib.absolutePath,
            )
        }
        logger.lifecycle(
            "ComposePlugin: wired Skiko sibling klib " +
                "(${siblingKlib.name}) into ${cinteropNames.size} cinterop(s) on $targetName " +
                "(rendererBackend=$rendererBackend, ui mode=${metadata?.publishedMode ?: "library-default"})",
        )
    }
}

/**
 * This is an exact, case-sensitive match, so "Both" returns false.
 */
internal fun OhosRenderBackendMetadata.needsSiblingKlib(): Boolean =
    publishedMode == "both"

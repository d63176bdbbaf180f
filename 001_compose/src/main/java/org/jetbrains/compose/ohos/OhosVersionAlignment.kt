/*
 * Pins Skiko and Compose OHOS artifacts to fixed versions in every Gradle configuration whose name
 * contains "ohos", unless a project property turns this off. The Skiko version comes from the
 * caller; the Compose version comes from the declared UI version or, failing that, the plugin's
 * own composeVersion. configureEach applies the rules to configurations created later as well as
 * existing ones.
 */
package org.jetbrains.compose.ohos

import org.gradle.api.Project
import org.jetbrains.compose.findDeclaredComposeUiVersionForOhos

fun Project.isOhosVersionAlignmentEnabled(): Boolean {
    val raw = findProperty("compose.ohos.alignVersions")?.toString()?.trim()?.lowercase()
    // Enabled by default: only "false" or "0" after trimming and lowercasing disable it, so "
    // FALSE " disables while an absent property or "no" keeps it on.
    return raw != "false" && raw != "0"
}

fun Project.configureOhosVersionAlignment(skikoVersion: String) {
    if (!isOhosVersionAlignmentEnabled()) return

    // Falls back to the plugin's built-in Compose version when no declared UI version is found.
    val composeVersion = findDeclaredComposeUiVersionForOhos()
        ?: org.jetbrains.compose.composeVersion

    configurations.configureEach {
        // Lowercasing makes names like "ohosArm64MainImplementation" match.
        val cfg = name.lowercase()
        if (!cfg.contains("ohos")) return@configureEach

        // force pins these exact coordinates even when a higher version is requested elsewhere in
        // the graph.
        resolutionStrategy.force("org.jetbrains.skiko:skiko-ohosarm64:$skikoVersion")
        resolutionStrategy.force("org.jetbrains.skiko:skiko-ohosarm64-api:$skikoVersion")
        resolutionStrategy.force("org.jetbrains.skiko:skiko-ohosarm64-fusionrenderer:$skikoVersion")
        resolutionStrategy.force("org.jetbrains.skiko:skiko-ohosx64:$skikoVersion")
        resolutionStrategy.force("org.jetbrains.skiko:skiko-ohosx64-api:$skikoVersion")
        resolutionStrategy.force("org.jetbrains.skiko:skiko-ohosx64-fusionrenderer:$skikoVersion")
        resolutionStrategy.force("org.jetbrains.skiko:skiko:$skikoVersion")

        resolutionStrategy.force("org.jetbrains.compose.export:export-ohosarm64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.export:export-ohosx64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.ui:ui-ohosarm64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.ui:ui-ohosx64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.ui:ui-arkui-ohosarm64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.ui:ui-arkui-ohosx64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.foundation:foundation-ohosarm64:$composeVersion")
        resolutionStrategy.force("org.jetbrains.compose.foundation:foundation-ohosx64:$composeVersion")

        // Covers every other artifact in the Skiko group too, overriding its requested version
        // with skikoVersion.
        resolutionStrategy.eachDependency {
            if (requested.group == "org.jetbrains.skiko") {
                useVersion(skikoVersion)
                because("ComposePlugin OHOS version alignment (ohosSkikoVersion)")
            }
        }
    }

    // Logged at info level, so it only shows with --info or more verbose output.
    logger.info(
        "ComposePlugin: OHOS Maven coordinates aligned (compose=$composeVersion, skiko=$skikoVersion)",
    )
}

/*
 * Maps a renderer backend and an OHOS target to the Maven artifact id of a Skiko sibling klib,
 * then resolves that artifact as a detached dependency without transitives. Callers derive the
 * arch token with ohosArchTokenForTarget and pass it to resolveOhosSkikoSiblingKlib; a null from
 * either mapping means no sibling applies.
 */
package org.jetbrains.compose.ohos

import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.jetbrains.compose.internal.utils.detachedDependency
import org.jetbrains.compose.internal.utils.excludeTransitiveDependencies

const val SKIKO_MAVEN_GROUP = "org.jetbrains.skiko"

fun siblingSkikoArtifactId(
    rendererBackend: String,
    archToken: String,
): String? =
    when (rendererBackend) {
        "skia" -> "skiko-$archToken-fusionrenderer"
        "fusion-renderer" -> "skiko-$archToken"
        else -> null
    }

fun ohosArchTokenForTarget(targetName: String): String? =
    when (targetName.lowercase()) {
        "ohosarm64" -> "ohosarm64"
        "ohosx64" -> "ohosx64"
        else -> null
    }

fun Project.resolveOhosSkikoSiblingKlib(
    rendererBackend: String,
    archToken: String,
    skikoVersion: String,
): File {
    // An unmapped backend throws IllegalStateException here rather than a GradleException.
    val siblingId = siblingSkikoArtifactId(rendererBackend, archToken)
        ?: error("rendererBackend=$rendererBackend does not require a Skiko sibling klib")
    val dep = detachedDependency(this, SKIKO_MAVEN_GROUP, siblingId, skikoVersion).excludeTransitiveDependencies()
    val resolved = dep.resolve().filter { it.isFile }
    // A .klib file wins; otherwise a single resolved file of any type is accepted, and several
    // non-klib files leave klib null.
    val klib = resolved.firstOrNull { file ->
        file.extension.equals("klib", ignoreCase = true) || file.name.endsWith(".klib", ignoreCase = true)
    } ?: resolved.singleOrNull()

    if (klib == null) {
        // An empty resolution is shown as "(none)" in the message.
        val names = resolved.map { it.name }.ifEmpty { listOf("(none)") }
        throw GradleException(
            buildString {
                appendLine("Could not resolve OHOS Skiko sibling klib for cinterop:")
                appendLine("  $SKIKO_MAVEN_GROUP:$siblingId:$skikoVersion")
                appendLine("Resolved files: $names")
                append("Ensure this artifact is published to a configured Maven repository.")
            },
        )
    }
    return klib
}

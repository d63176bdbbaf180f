/*
 * Works out which Compose version the OHOS configurations declare, resolves the matching
 * ui-ohosarm64 artifact and reads backend properties from inside that archive.
 * loadOhosRenderBackendMetadata runs this flow. If the archive has no properties entry, a fixed
 * legacy result is used that allows both backends and triggers a warning.
 * validateOhosRenderBackendSelection then checks a requested backend against that result and fails
 * the build when the backend is not listed.
 */
package org.jetbrains.compose

import java.io.File
import java.util.Properties
import java.util.zip.ZipFile
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.jetbrains.compose.internal.utils.detachedDependency
import org.jetbrains.compose.internal.utils.excludeTransitiveDependencies

internal const val OHOS_RENDER_BACKEND_METADATA_PATH =
    "default/resources/META-INF/compose/ohos-render-backends.properties"
private const val COMPOSE_UI_GROUP = "org.jetbrains.compose.ui"
private const val COMPOSE_UI_OHOS_MODULE = "ui-ohosarm64"
private const val LEGACY_OHOS_PUBLISHED_MODE = "legacy-no-metadata"

/**
 * Used when the archive lacks the properties entry. Both backends are accepted, fusion-renderer is
 * the default, and the legacy mode makes the loader log a warning.
 */
private fun legacyOhosRenderBackendMetadata(
    coordinate: String,
): OhosRenderBackendMetadata =
    OhosRenderBackendMetadata(
        coordinate = coordinate,
        supportedBackends =
            setOf(
                "skia",
                "fusion-renderer",
            ),
        defaultBackend = "fusion-renderer",
        publishedMode = LEGACY_OHOS_PUBLISHED_MODE,
    )

/**
 * Matching is exact and case-sensitive, while the metadata values are lowercase, so a request for
 * 'Skia' fails. The error message names configSource, the sorted backends, the mode and the
 * default.
 */
internal fun Project.validateOhosRenderBackendSelection(
    requestedBackend: String,
    configSource: String,
    metadata: OhosRenderBackendMetadata,
) {
    if (requestedBackend in metadata.supportedBackends) {
        return
    }

    throw GradleException(
        buildString {
            append("OHOS render backend configuration mismatch. ")
            append("Requested backend '")
            append(requestedBackend)
            append("' from ")
            append(configSource)
            append(", but ")
            append(metadata.coordinate)
            append(" only supports ")
            append(metadata.supportedBackends.sorted())
            append(". Published mode=")
            append(metadata.publishedMode)
            append(", default=")
            append(metadata.defaultBackend)
            append(". ")
            append(
                "Fix the build by choosing one of the supported backends with -PrendererBackend=<",
            )
            // For example, {skia, fusion-renderer} becomes 'fusion-renderer|skia'.
            append(metadata.supportedBackends.sorted().joinToString("|"))
            append("> or the compose.ohos DSL, ")
            append("or by upgrading to a compose ui release that contains the required backend.")
        },
    )
}

/**
 * Scans dependencies and constraints in every configuration whose name contains 'ohos', in any
 * case. It keeps only groups that start with org.jetbrains.compose. and versions that are not
 * blank after trimming.
 */
internal fun Project.findDeclaredComposeUiVersionForOhos(): String? {
    // Because this is an insertion-ordered set, a version declared more than once counts only
    // once, and the error lists versions in the order they were found.
    val declaredVersions = linkedSetOf<String>()
    configurations.forEach { configuration ->
        if (!configuration.name.contains("ohos", ignoreCase = true)) {
            return@forEach
        }

        configuration.dependencies.forEach { dependency ->
            val group = dependency.group ?: return@forEach
            val version = dependency.version?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
            if (group.startsWith("org.jetbrains.compose.")) {
                declaredVersions += version
            }
        }

        configuration.dependencyConstraints.forEach { constraint ->
            val group = constraint.group ?: return@forEach
            val version = constraint.version?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
            if (group.startsWith("org.jetbrains.compose.")) {
                declaredVersions += version
            }
        }
    }

    // No versions gives null, and the caller then falls back to composeVersion. One version is
    // returned as is. Two distinct versions, such as 1.6.0 and 1.7.0, fail the build.
    return when {
        declaredVersions.isEmpty() -> null
        declaredVersions.size == 1 -> declaredVersions.single()
        else ->
            throw GradleException(
                buildString {
                    append("Multiple Compose versions were declared for OHOS configurations: ")
                    append(declaredVersions.toList())
                    append(". ")
                    append("Align Compose UI dependency versions before selecting an OHOS render backend.")
                },
            )
    }
}

internal fun Project.loadOhosRenderBackendMetadata(): OhosRenderBackendMetadata {
    val resolvedUiVersion = findDeclaredComposeUiVersionForOhos() ?: composeVersion
    val metadataArtifactConfiguration =
        detachedDependency(
            project = this,
            group = COMPOSE_UI_GROUP,
            name = COMPOSE_UI_OHOS_MODULE,
            version = resolvedUiVersion,
        ).excludeTransitiveDependencies()

    // Prefers the artifact whose group and name match the ui module. Otherwise it takes the first
    // resolved artifact, and it throws only when none were resolved.
    val metadataArtifact =
        metadataArtifactConfiguration.resolvedConfiguration.resolvedArtifacts.firstOrNull {
            it.moduleVersion.id.group == COMPOSE_UI_GROUP &&
                it.name == COMPOSE_UI_OHOS_MODULE
        } ?: metadataArtifactConfiguration.resolvedConfiguration.resolvedArtifacts.firstOrNull()
            ?: throw GradleException(
                "Cannot resolve $COMPOSE_UI_GROUP:$COMPOSE_UI_OHOS_MODULE:$resolvedUiVersion " +
                    "to read OHOS render backend metadata.",
            )

    // The coordinate combines the artifact's own group and name with the requested version, not
    // the artifact's resolved version.
    val metadata =
        readOhosRenderBackendMetadata(
            artifactFile = metadataArtifact.file,
            coordinate = "${metadataArtifact.moduleVersion.id.group}:" +
                "${metadataArtifact.moduleVersion.id.name}:$resolvedUiVersion",
        )
    if (metadata.publishedMode == LEGACY_OHOS_PUBLISHED_MODE) {
        logger.warn(
            "${metadata.coordinate} does not contain $OHOS_RENDER_BACKEND_METADATA_PATH. " +
                "Assuming a legacy artifact with supported backends ${metadata.supportedBackends.sorted()} " +
                "and default backend ${metadata.defaultBackend}.",
        )
    }

    return metadata
}

private fun readOhosRenderBackendMetadata(
    artifactFile: File,
    coordinate: String,
): OhosRenderBackendMetadata {
    val properties = Properties()
    // use closes the archive on every path, including the early legacy return.
    ZipFile(artifactFile).use { zip ->
        val entry = zip.getEntry(OHOS_RENDER_BACKEND_METADATA_PATH)
            ?: return legacyOhosRenderBackendMetadata(coordinate)
        zip.getInputStream(entry).use(properties::load)
    }

    // For example, ' Skia, ,fusion-renderer ' becomes {skia, fusion-renderer}. A missing key gives
    // an empty set, which is rejected below.
    val supportedBackends =
        properties
            .getProperty("supported")
            ?.split(',')
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
    val defaultBackend =
        properties
            .getProperty("default")
            ?.trim()
            ?.lowercase()
            .orEmpty()
    val publishedMode =
        properties
            .getProperty("mode")
            ?.trim()
            ?.lowercase()
            .orEmpty()

    if (supportedBackends.isEmpty()) {
        throw GradleException(
            "$coordinate contains invalid OHOS render backend metadata: supported backends are missing.",
        )
    }
    // For example, default=skia with supported=fusion-renderer throws.
    if (defaultBackend.isEmpty() ||
        defaultBackend !in supportedBackends
    ) {
        throw GradleException(
            "$coordinate contains invalid OHOS render backend metadata: " +
                "default=$defaultBackend, supported=${supportedBackends.sorted()}.",
        )
    }

    // A blank mode is derived from the backends: {skia} gives 'skia', and two or more backends
    // give 'both'.
    return OhosRenderBackendMetadata(
        coordinate = coordinate,
        supportedBackends = supportedBackends,
        defaultBackend = defaultBackend,
        publishedMode = publishedMode.ifEmpty { supportedBackends.singleOrNull() ?: "both" },
    )
}

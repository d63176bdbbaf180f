/*
 * Holds one OHOS ui artifact's coordinate, its supported backends, its default backend and its
 * published mode.
 */
package org.jetbrains.compose

public data class OhosRenderBackendMetadata(
    val coordinate: String,
    val supportedBackends: Set<String>,
    val defaultBackend: String,
    val publishedMode: String,
)

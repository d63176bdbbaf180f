/*
 * Records which OHOS render backend the build asks for and at what version. Calling ohos() first
 * selects fusion-renderer if no backend has been chosen yet, then runs the block, so a skia() or
 * fusionRenderer() call inside the block replaces that default.
 */
package org.jetbrains.compose

import org.gradle.api.Project

public class OhosDependencies internal constructor(
    private val project: Project,
) {
    internal var skiaVersion: String? = null
        private set
    internal var fusionRendererVersion: String? = null
        private set
    internal var selectedBackend: String? = null
        private set

    public fun ohos() {
        applyDefaultBackendIfNeeded()
    }

    public fun ohos(configure: OhosDependencies.() -> Unit) {
        applyDefaultBackendIfNeeded()
        configure()
    }

    public fun skia(version: String = defaultSkikoVersion()) {
        skiaVersion = version
        // Only this backend's version field is set; a version stored earlier for the other backend
        // stays as it was.
        selectedBackend = "skia"
    }

    public fun fusionRenderer(version: String = defaultSkikoVersion()) {
        fusionRendererVersion = version
        selectedBackend = "fusion-renderer"
    }

    private fun applyDefaultBackendIfNeeded() {
        if (selectedBackend == null) {
            fusionRenderer()
        }
    }

    /**
     * Uses the trimmed ohosSkikoVersion project property when it is set and not blank; otherwise
     * it uses the built-in string.
     */
    internal fun defaultSkikoVersion(): String =
        project.findProperty("ohosSkikoVersion")?.toString()?.trim()?.takeIf { it.isNotBlank() }
            ?: "0.150.1-0.1.0-05"
}

/*
 * Detects whether a project builds for OHOS. hasOhosTarget checks three sources in order and
 * returns on the first one that mentions "ohos" in any case: Kotlin target names, configuration
 * names, then the compose.platforms property. producesOhosSharedLibrary defers to hasOhosTarget
 * for Android application projects. Otherwise it requires an OHOS native target that has a shared
 * or executable binary.
 */
package org.jetbrains.compose.ohos

import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

internal fun Project.hasOhosTarget(): Boolean {
    val kmp = extensions.findByType(KotlinMultiplatformExtension::class.java)
    // When the Kotlin multiplatform extension is missing, this compares null with true, which is
    // false, so the check falls through.
    if (kmp?.targets?.any { it.name.contains("ohos", ignoreCase = true) } == true) {
        return true
    }

    val hasOhosConfiguration = configurations.any { it.name.contains("ohos", ignoreCase = true) }
    if (hasOhosConfiguration) {
        return true
    }

    // For example, "android,OHOS" becomes "android,ohos" and returns true.
    return findProperty("compose.platforms")
        ?.toString()
        ?.lowercase()
        ?.contains("ohos") == true
}

internal fun Project.producesOhosSharedLibrary(): Boolean {
    if (plugins.hasPlugin("com.android.application")) {
        return hasOhosTarget()
    }

    val kmp = extensions.findByType(KotlinMultiplatformExtension::class.java) ?: return false
    return kmp.targets.any { target ->
        target is KotlinNativeTarget &&
            target.name.contains("ohos", ignoreCase = true) &&
            target.binaries.any { binary ->
                val name = binary.name.lowercase()
                // Binary names are lowercased first, so "debugShared" matches as "debugshared".
                name.contains("shared") || name.contains("executable")
            }
    }
}

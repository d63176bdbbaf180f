package org.jetbrains.compose.internal.utils

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

/** A configuration of the one dependency `group:name:version`, outside the project's own. */
internal fun detachedDependency(project: Project, group: String, name: String, version: String): Configuration =
    project.configurations.detachedConfiguration(project.dependencies.create("$group:$name:$version"))

internal fun Configuration.excludeTransitiveDependencies(): Configuration = apply { isTransitive = false }

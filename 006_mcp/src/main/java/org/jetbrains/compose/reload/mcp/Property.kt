package org.jetbrains.compose.reload.mcp

/**
 * Describes a tool input property by its name, type and description.
 */
internal data class Property(
    val name: String,
    val type: String,
    val description: String,
)

package org.jetbrains.compose.reload.mcp

/** Signals that no window with a requested id was found. */
internal class WindowIdNotFoundException(message: String) : Exception(message)

@file:JvmName("HeadlessSessionKt")

package org.jetbrains.compose.reload.mcp

import java.io.File
import java.lang.invoke.MethodHandles

import org.jetbrains.compose.reload.core.Logger
import org.jetbrains.compose.reload.core.createLogger

internal val logger: Logger = createLogger(MethodHandles.lookup().lookupClass().name)

/** Tail of the application's output log, at most [maxChars] characters of it. */
private fun logTail(logFile: File, maxChars: Int = 2000): String {
    // A missing or unreadable log counts as empty and yields the placeholder.
    val content = runCatching { logFile.readText() }.getOrNull().orEmpty()
        .ifBlank { return "(no process output was captured)" }
    // For 5000 characters with maxChars 2000, this keeps "…" plus the last 2000.
    val tail = if (content.length > maxChars) "…" + content.takeLast(maxChars) else content
    return "--- application output ---\n$tail"
}

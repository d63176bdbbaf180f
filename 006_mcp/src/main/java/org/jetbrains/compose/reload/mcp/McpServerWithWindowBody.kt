package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult

import org.jetbrains.compose.reload.core.WindowId
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * Calls [body] with the orchestration [handle] and the resolved [windowId].
 */
private suspend fun withWindowBody(
    handle: OrchestrationHandle,
    windowId: WindowId,
    body: suspend (OrchestrationHandle, WindowId) -> CallToolResult,
    ): CallToolResult {
    // Passes both values through unchanged; whatever body returns or throws becomes this result.
    return body(handle, windowId)
}

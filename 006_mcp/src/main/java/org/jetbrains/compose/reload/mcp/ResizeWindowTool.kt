/*
 * Exposes window resizing as a tool entry point, with the same parameters as the UI-action tools.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * Resizes the running application window.
 */
internal suspend fun resizeWindowTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult {
    // Interpreting the request and building the result are both left to handleResizeWindow.
    return handleResizeWindow(orchestration, request)
}

/*
 * Adapts handleGetUIError into a suspending tool handler that ignores the client connection and
 * forwards the request and the orchestration flow.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * The flow is captured rather than its current value.
 */
internal fun getUiErrorTool(orchestration: StateFlow<OrchestrationHandle?>): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    return { _, request ->
        handleGetUIError(orchestration, request)
    }
}

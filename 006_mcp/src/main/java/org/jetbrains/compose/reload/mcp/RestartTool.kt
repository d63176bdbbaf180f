/*
 * Adapts handleRestart into a suspending tool handler that drops the client connection and
 * forwards the request with the orchestration flow.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * Captures the flow rather than a single handle.
 */
internal fun restartTool(orchestration: StateFlow<OrchestrationHandle?>): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    return { _, request ->
        handleRestart(orchestration, request)
    }
}

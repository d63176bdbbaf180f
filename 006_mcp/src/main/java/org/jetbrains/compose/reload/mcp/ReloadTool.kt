/*
 * Adapts handleReload into a suspending tool handler that discards the client connection and hands
 * the request plus the orchestration flow to it.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

internal fun reloadTool(orchestration: StateFlow<OrchestrationHandle?>): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    return { _, request ->
        handleReload(orchestration, request)
    }
}

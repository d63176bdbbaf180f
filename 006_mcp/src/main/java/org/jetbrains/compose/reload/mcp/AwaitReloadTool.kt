/*
 * Adapts handleAwaitReload into a suspending tool handler that drops the client connection and
 * forwards the request along with the orchestration flow.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * The flow itself is captured, so no handle is fixed when this handler is built.
 */
internal fun awaitReloadTool(orchestration: StateFlow<OrchestrationHandle?>): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    return { _, request ->
        handleAwaitReload(orchestration, request)
    }
}

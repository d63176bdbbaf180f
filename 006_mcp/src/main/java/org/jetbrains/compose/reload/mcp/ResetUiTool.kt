/*
 * Adapts handleResetUi into a suspending tool handler, and only the orchestration flow reaches it.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

internal fun resetUiTool(orchestration: StateFlow<OrchestrationHandle?>): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    // The connection and the request are both discarded, so request arguments are never read here.
    return { _, _ ->
        handleResetUi(orchestration)
    }
}

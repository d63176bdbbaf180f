/*
 * Adapts handleListWindows into a suspending tool handler that receives only the orchestration
 * flow.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

internal fun listWindowsTool(orchestration: StateFlow<OrchestrationHandle?>): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    // Both the client connection and the request are ignored, so any arguments a caller sends have
    // no effect here.
    return { _, _ ->
        handleListWindows(orchestration)
    }
}

/*
 * Exposes reading the Compose semantic tree as a tool entry point, with the same parameters as the
 * UI-action tools.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * Retrieves the current Compose semantic tree of the running application.
 */
internal suspend fun getSemanticTreeTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult {
    // Only the orchestration state and request are passed on, and the result comes straight from
    // handleGetSemanticTree.
    return handleGetSemanticTree(orchestration, request)
}

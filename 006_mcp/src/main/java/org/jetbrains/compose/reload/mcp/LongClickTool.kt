/*
 * Turns a tool call into a long-press in the running application by giving handleUIAction the
 * orchestration state, the request and a builder that returns UIAction.LongClick.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage

/**
 * Simulates a long-press gesture in the running application.
 */
internal suspend fun longClickTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult {
    // Arguments are ignored, so every call asks for the same long-press whatever the request
    // holds.
    return handleUIAction(orchestration, request) {
        OrchestrationMessage.UIAction.LongClick
    }
}

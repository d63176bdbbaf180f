/*
 * Turns a tool call into a click in the running application by giving handleUIAction the
 * orchestration state, the request and a builder that yields UIAction.Click.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage

/**
 * Simulates a click action in the running application.
 */
internal suspend fun clickTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult {
    // The builder takes no arguments, so nothing in the request changes which click is sent.
    return handleUIAction(orchestration, request) {
        OrchestrationMessage.UIAction.Click
    }
}

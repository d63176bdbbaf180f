/*
 * Turns a tool call into a scroll to an item position by building a UIAction.ScrollToIndex from
 * the request's integer 'index' argument, inside the builder given to handleUIAction.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage

/**
 * Simulates a scroll action to a specific item index in a scrollable component.
 * The 'index' parameter is required.
 */
internal suspend fun scrollToIndexTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult = handleUIAction(orchestration, request) { args ->
    val index = args?.get("index")?.jsonPrimitive?.intOrNull
        ?: error("Missing required parameter 'index'")

    // Reaching this line means 'index' parsed as an Int. A missing key or a value such as 3.5
    // makes error() throw inside the builder instead.
    OrchestrationMessage.UIAction.ScrollToIndex(index = index)
}

/*
 * Turns a tool call into replacing a text field's content by building a UIAction.SetText from the
 * request's 'text' argument, inside the builder passed to handleUIAction.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage

/**
 * Sets the text content of a text input field. The 'text' parameter is required.
 */
internal suspend fun setTextTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult {
    return handleUIAction(orchestration, request) { args ->
        val text = (args?.get("text") as? JsonPrimitive)?.content
            ?: error("Missing required parameter 'text'")
        // Because of the as? cast, an object or array given as 'text' counts as missing and
        // throws, while a number such as 42 passes through as the string "42".
        OrchestrationMessage.UIAction.SetText(text)
    }
}

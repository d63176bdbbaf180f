/*
 * Runs an MCP server over stdio whose tools drive a running hot-reload application through its
 * orchestration channel. A background loop watches the pid file of the application and keeps a
 * shared StateFlow holding either a live OrchestrationHandle or null. Each tool handler reads that
 * flow at call time, so tools fail with a clear error while no application is connected. Requests
 * go out as orchestration messages and answers are matched by request id under a timeout; any
 * exception in a handler becomes an error result rather than ending the session. Headless sessions
 * are kept in a HeadlessSessionManager and closed when the client leaves.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.ImageContent
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import java.nio.file.Path
import java.util.Base64
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.readText
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.jetbrains.compose.reload.HOT_RELOAD_VERSION
import org.jetbrains.compose.reload.core.HotReloadEnvironment
import org.jetbrains.compose.reload.core.WindowId
import org.jetbrains.compose.reload.core.info
import org.jetbrains.compose.reload.orchestration.OrchestrationClient
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage.Ack
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage.ReloadResult

/** Serves the MCP tools over stdio for the application whose pid file `compose.reload.pidFile` names. */
fun main() {
    System.setProperty("kotlin-logging.logStartupMessage", "false") // stdout is the MCP channel
    // The pid file is the only way to find the application, so the server refuses to start without
    // it.
    val pidFile = HotReloadEnvironment.pidFile ?: error("System property 'compose.reload.pidFile' is not set")
    runBlocking { runMcpServer(pidFile, System.`in`.asSource().buffered(), System.out.asSink().buffered()) }
}

/** Serves until the client closes the channel; the orchestration handle follows the application of [pidFile]. */
internal suspend fun runMcpServer(pidFile: Path, input: Source, output: Sink) = coroutineScope {
    // Starts as null; only followApplication sets it, and every tool reads its current value when
    // called.
    val orchestration = MutableStateFlow<OrchestrationHandle?>(null)
    val follower = launch(Dispatchers.IO) { followApplication(pidFile, orchestration) }
    val sessions = HeadlessSessionManager()
    val server = Server(
        Implementation("hot-reload-mcp", HOT_RELOAD_VERSION),
        ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
    )
    // Shared by every window-based tool; it is optional because withWindow falls back to the first
    // window.
    val windowId = Property("windowId", "string", "Id of the window, as list_windows gives it; the first window if omitted")
    val testTag = Property("testTag", "string", "Test tag of the UI node")
    // Registers a tool with a JSON schema built from the properties, each as an object with type
    // and description, so width becomes {"type":"integer","description":"New width"}; the handler
    // is wrapped in respond so a thrown exception comes back as an error result.
    fun tool(name: String, description: String, vararg properties: Property, required: List<String> = emptyList(),
             handler: suspend (ClientConnection, CallToolRequest) -> CallToolResult) =
        server.addTool(name, description, ToolSchema(
            properties = buildJsonObject {
                properties.forEach { putJsonObject(it.name) { put("type", it.type); put("description", it.description) } }
            },
            required = required,
        )) { request -> respond { handler(this, request) } }

    tool("reload", "Reloads the application's code and tells whether it succeeded", handler = reloadTool(orchestration))
    tool("await_reload", "Waits for the next reload of the application and tells its result", handler = awaitReloadTool(orchestration))
    tool("restart", "Restarts the application", handler = restartTool(orchestration))
    tool("get_logs", "Returns the application's log", handler = getLogsTool(orchestration, pidFile))
    tool("get_ui_error", "Returns the application's current UI error, if any", handler = getUiErrorTool(orchestration))
    tool("list_windows", "Lists the application's windows", handler = listWindowsTool(orchestration))
    tool("resize_window", "Resizes a window", windowId, Property("width", "integer", "New width"),
        Property("height", "integer", "New height"), required = listOf("width", "height")) { c, r -> resizeWindowTool(orchestration, c, r) }
    tool("reset_ui", "Puts the application's UI back to its start", handler = resetUiTool(orchestration))
    tool("get_semantic_tree", "Returns the semantic tree of a window as JSON", windowId) { c, r -> getSemanticTreeTool(orchestration, c, r) }
    // Ignores the client connection and may target a headless session instead of the connected
    // application.
    tool("take_screenshot", "Takes a PNG screenshot of a window", windowId,
        Property("sessionId", "string", "Headless session to take it of; the connected application if omitted")) { _, r ->
        takeScreenshotTool(orchestration, sessions, r)
    }
    tool("click", "Clicks a UI node", windowId, testTag, required = listOf("testTag")) { c, r -> clickTool(orchestration, c, r) }
    tool("long_click", "Long-presses a UI node", windowId, testTag, required = listOf("testTag")) { c, r -> longClickTool(orchestration, c, r) }
    tool("scroll_by", "Scrolls a UI node by a delta", windowId, testTag, Property("deltaX", "number", "Horizontal delta"),
        Property("deltaY", "number", "Vertical delta"), required = listOf("testTag")) { c, r -> scrollByTool(orchestration, c, r) }
    tool("scroll_to_index", "Scrolls a list to an item", windowId, testTag, Property("index", "integer", "Index of the item"),
        required = listOf("testTag", "index")) { c, r -> scrollToIndexTool(orchestration, c, r) }
    tool("set_text", "Sets the text of a text field", windowId, testTag, Property("text", "string", "The new text"),
        required = listOf("testTag", "text")) { c, r -> setTextTool(orchestration, c, r) }
    tool("run_headless", "Starts the application headless and returns its session id", handler = runHeadlessTool(sessions))
    tool("close_headless", "Closes a headless session", Property("sessionId", "string", "Id that run_headless gave"),
        required = listOf("sessionId"), handler = closeHeadlessTool(sessions))

    // Serving stops when the client closes the channel, which completes closed and ends the wait
    // below.
    val session = server.createSession(StdioServerTransport(input, output))
    val closed = CompletableDeferred<Unit>()
    session.onClose { closed.complete(Unit) }
    closed.await()
    // The follower is cancelled first because it loops forever, so coroutineScope could not return
    // otherwise; it could also open a new handle after the one below is closed.
    follower.cancel()
    sessions.closeAll()
    orchestration.value?.close()
}

/** Keeps [orchestration] connected to the application of [pidFile] while its process runs, null otherwise. */
private suspend fun followApplication(pidFile: Path, orchestration: MutableStateFlow<OrchestrationHandle?>) {
    // Holds the pid file properties of the application now connected, or null; comparing them with
    // each fresh read tells whether the application changed.
    var connected: Properties? = null
    while (true) {
        // Null when the file is absent or unreadable, has no valid pid, or names a process that is
        // no longer alive.
        val running = runCatching {
            Properties().apply { pidFile.inputStream().use { load(it) } }
                .takeIf { ProcessHandle.of(it.getProperty("pid").toLong()).map(ProcessHandle::isAlive).orElse(false) }
        }.getOrNull()
        // Properties compares by content, so an unchanged pid file causes no reconnect; any change
        // closes the old handle first.
        if (running != connected) {
            orchestration.value?.close()
            // If creating the client throws, for example because the port entry is absent or not a
            // number, the handle stays null.
            orchestration.value = running?.let { runCatching { OrchestrationClient(it.getProperty("orchestration.port").toInt()) }.getOrNull() }
            // The properties are recorded only on success, so a failed connection is retried on
            // the next poll, 200 ms later.
            connected = running.takeIf { orchestration.value != null }
            if (connected != null) logger.info("connected to the application, pid ${connected.getProperty("pid")}")
        }
        delay(200.milliseconds)
    }
}

/**
 * Every tool handler runs through here, and the message of the exception, or its toString when it
 * has no message, becomes the error text. An expired withTimeout is an Exception too and comes
 * back this way.
 */
private suspend fun respond(handler: suspend () -> CallToolResult): CallToolResult =
    try {
        handler()
    } catch (e: Exception) {
        errorResult(e.message ?: e.toString())
    }

private fun textResult(text: String) = CallToolResult(content = listOf(TextContent(text)))

private fun errorResult(text: String) = CallToolResult(content = listOf(TextContent(text)), isError = true)

/**
 * Read at call time, so a tool fails with this message whenever the follower has no live handle.
 */
private fun StateFlow<OrchestrationHandle?>.connected(): OrchestrationHandle =
    value ?: error("No application is connected: start it so that it writes its pid file")

/** Runs [start], then waits up to [timeout] for the first received message that [matches]. */
private suspend fun OrchestrationHandle.awaitMessage(
    timeout: Duration,
    start: () -> Unit = {},
    matches: (OrchestrationMessage) -> Boolean,
): OrchestrationMessage {
    // Subscribing before start runs means an answer that comes straight back to a message sent in
    // start is not missed; later matches do nothing, since the deferred completes only once.
    val answer = CompletableDeferred<OrchestrationMessage>()
    val subscription = subscribe { if (matches(it)) answer.complete(it) }
    try {
        start()
        return withTimeout(timeout) { answer.await() }
    } finally {
        // Disposed on success, timeout and failure alike, so no subscriber outlives the wait.
        subscription.dispose()
    }
}

/** Sends [message] and returns its answer; a failed [Ack] throws its message. */
private suspend inline fun <reified T : OrchestrationMessage> OrchestrationHandle.request(message: OrchestrationMessage): T {
    // Answers are paired with requests when their requestId equals the messageId that was sent,
    // with a 30 second limit.
    val result = awaitMessage(30.seconds, start = { send(message) }) { it.requestId == message.messageId }
    if (result is Ack && !result.isSuccess) error(result.message ?: "The application refused ${message::class.simpleName}")
    // Any answer type other than T fails here, including a successful Ack when T is something
    // else.
    return result as? T ?: error("Unexpected answer $result")
}

/**
 * Sends a reload request and turns the ReloadResult into success or error text.
 */
internal suspend fun handleReload(orchestration: StateFlow<OrchestrationHandle?>, request: CallToolRequest): CallToolResult =
    reloadResult(orchestration.connected().request(OrchestrationMessage.ReloadRequest()))

private fun reloadResult(result: ReloadResult) =
    if (result.isSuccess) textResult("Reload succeeded")
    else errorResult("Reload failed: ${result.error}")

/**
 * Sends nothing: waits up to 120 seconds for whichever ReloadResult arrives next, whatever request
 * started it.
 */
internal suspend fun handleAwaitReload(orchestration: StateFlow<OrchestrationHandle?>, request: CallToolRequest): CallToolResult =
    reloadResult(orchestration.connected().awaitMessage(120.seconds) { it is ReloadResult } as ReloadResult)

/**
 * A failed Ack throws inside request; otherwise "Restarted" is returned once the Ack arrives.
 */
internal suspend fun handleRestart(orchestration: StateFlow<OrchestrationHandle?>, request: CallToolRequest): CallToolResult {
    orchestration.connected().request<Ack>(OrchestrationMessage.RestartRequest())
    return textResult("Restarted")
}

/**
 * Reads the whole log file as text and fails if it does not exist; no connection is needed.
 */
internal suspend fun handleGetLogs(orchestration: StateFlow<OrchestrationHandle?>, logFile: Path, request: CallToolRequest): CallToolResult {
    if (!logFile.exists()) error("No log at $logFile")
    return textResult(logFile.readText())
}

/**
 * An answer with no message is reported as no UI error.
 */
internal suspend fun handleGetUIError(orchestration: StateFlow<OrchestrationHandle?>, request: CallToolRequest): CallToolResult =
    textResult(orchestration.connected().request<OrchestrationMessage.UIError>(OrchestrationMessage.UIErrorRequest()).message ?: "No UI error")

/**
 * One line per window, for example `main: 'App' 800x600`.
 */
internal suspend fun handleListWindows(orchestration: StateFlow<OrchestrationHandle?>): CallToolResult =
    textResult(orchestration.connected().windows().joinToString("\n") { "${it.id}: '${it.title}' ${it.width}x${it.height}" })

private suspend fun OrchestrationHandle.windows() =
    request<OrchestrationMessage.WindowsList>(OrchestrationMessage.ListWindowsRequest()).windows

/**
 * Resolves the window first, then sends the new size, and waits for the Ack before returning the
 * text.
 */
internal suspend fun handleResizeWindow(orchestration: StateFlow<OrchestrationHandle?>, request: CallToolRequest): CallToolResult =
    withWindow(orchestration.connected(), request) { handle, windowId ->
        val width = request.intArgument("width")
        val height = request.intArgument("height")
        handle.request<Ack>(OrchestrationMessage.ResizeWindowRequest(windowId, width, height))
        textResult("Resized window $windowId to ${width}x$height")
    }

/**
 * Throws for an absent argument or for a value that intOrNull cannot read as an Int, such as 12.5
 * or "abc".
 */
private fun CallToolRequest.intArgument(name: String): Int =
    arguments?.get(name)?.jsonPrimitive?.intOrNull ?: error("Missing required parameter '$name'")

/**
 * Null only when there are no arguments or the key is absent; a value that is an object or an
 * array throws from jsonPrimitive.
 */
private fun CallToolRequest.stringArgument(name: String): String? = arguments?.get(name)?.jsonPrimitive?.content

internal suspend fun handleResetUi(orchestration: StateFlow<OrchestrationHandle?>): CallToolResult {
    orchestration.connected().request<Ack>(OrchestrationMessage.ResetUIRequest())
    return textResult("UI reset")
}

/**
 * Returns the JSON text exactly as the application sent it.
 */
internal suspend fun handleGetSemanticTree(orchestration: StateFlow<OrchestrationHandle?>, request: CallToolRequest): CallToolResult =
    withWindow(orchestration.connected(), request) { handle, windowId ->
        textResult(handle.request<OrchestrationMessage.SemanticTree>(OrchestrationMessage.SemanticTreeRequest(windowId)).json)
    }

internal suspend fun handleTakeScreenshot(
    orchestration: StateFlow<OrchestrationHandle?>,
    sessions: HeadlessSessionManager,
    request: CallToolRequest,
): CallToolResult {
    // A sessionId picks the handle of that headless session, and an unknown id throws; without
    // one, the connected application is used.
    val handle = request.stringArgument("sessionId")?.let { sessions.get(it).orchestration } ?: orchestration.connected()
    return withWindow(handle, request) { connected, windowId ->
        val screenshot = connected.request<OrchestrationMessage.Screenshot>(OrchestrationMessage.ScreenshotRequest(windowId))
        // The PNG bytes are sent Base64-encoded as image content.
        CallToolResult(content = listOf(ImageContent(Base64.getEncoder().encodeToString(screenshot.png), "image/png")))
    }
}

/**
 * The action is built from the whole arguments object, so each tool can read its own extra
 * parameters beside windowId and testTag.
 */
internal suspend fun handleUIAction(
    orchestration: StateFlow<OrchestrationHandle?>,
    request: CallToolRequest,
    action: (JsonObject?) -> OrchestrationMessage.UIAction,
): CallToolResult = withWindow(orchestration.connected(), request) { handle, windowId ->
    val testTag = request.stringArgument("testTag") ?: error("Missing required parameter 'testTag'")
    val uiAction = action(request.arguments)
    handle.request<Ack>(OrchestrationMessage.UIActionRequest(windowId, testTag, uiAction))
    textResult("Performed $uiAction on '$testTag'")
}

internal suspend fun handleRunHeadless(sessions: HeadlessSessionManager, request: CallToolRequest): CallToolResult {
    val spec = HeadlessLaunchSpec.fromSystemProperties() ?: error(
        "Headless launch is not configured: set system properties compose.reload.headless.javaBinary and compose.reload.headless.argFile",
    )
    // The manager stores the session, and its id is returned for later take_screenshot or
    // close_headless calls.
    return textResult("Started headless session ${sessions.start(spec).id}")
}

internal suspend fun handleCloseHeadless(sessions: HeadlessSessionManager, request: CallToolRequest): CallToolResult {
    val id = request.stringArgument("sessionId") ?: error("Missing required parameter 'sessionId'")
    // Removes before closing, so the id is gone even if close throws; an unknown id fails in
    // remove.
    sessions.remove(id).close()
    return textResult("Closed headless session $id")
}

/** Calls [body] with the window that the optional `windowId` argument names, else the first window. */
private suspend fun withWindow(
    handle: OrchestrationHandle,
    request: CallToolRequest,
    body: suspend (OrchestrationHandle, WindowId) -> CallToolResult,
): CallToolResult {
    // The window list is fetched fresh on every call, which costs one extra round trip before the
    // actual request.
    val windows = handle.windows()
    val requested = request.stringArgument("windowId")
    // Without windowId the first listed window is used; an unknown id fails with the ids that do
    // exist, for example No window 'x'; windows: main, dialog.
    val window = if (requested == null) windows.firstOrNull() ?: error("The application has no window")
    else windows.find { it.id.value == requested } ?: throw WindowIdNotFoundException(
        "No window '$requested'; windows: ${windows.joinToString { it.id.value }}",
    )
    return withWindowBody(handle, window.id, body)
}

/**
 * Forwards all three arguments unchanged to handleTakeScreenshot; the flow's current handle may be
 * null.
 */
private suspend fun takeScreenshotTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    sessions: HeadlessSessionManager,
    request: CallToolRequest,
): CallToolResult = handleTakeScreenshot(orchestration, sessions, request)

/**
 * Calls [body] with the orchestration [handle] and the resolved [windowId].
 */
private suspend fun withWindowBody(
    handle: OrchestrationHandle,
    windowId: WindowId,
    body: suspend (OrchestrationHandle, WindowId) -> CallToolResult,
    ): CallToolResult {
    // Passes both values through unchanged; whatever body returns or throws becomes this result.
    return body(handle, windowId)
}

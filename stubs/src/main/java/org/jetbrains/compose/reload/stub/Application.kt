// Stand-in for the real application that hot reload tools drive: a plain program with one window
// of a few UI nodes and no UI toolkit, answering the orchestration messages the way the
// application does.
package org.jetbrains.compose.reload.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.util.Properties
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import org.jetbrains.compose.reload.core.HotReloadEnvironment
import org.jetbrains.compose.reload.core.WindowId
import org.jetbrains.compose.reload.core.chrLogFile
import org.jetbrains.compose.reload.orchestration.OrchestrationClient
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage.*
import org.jetbrains.compose.reload.orchestration.OrchestrationServer

private val mainWindow = WindowId("main")
private const val LIST_SIZE = 50

/** The state of the window `main`. */
private class Ui {
    var width = 800
    var height = 600
    var clicks = 0
    var name = ""
    var firstVisible = 0
    var selected = false
    var reloads = 0
    var error: String? = null

    fun reset() {
        clicks = 0; name = ""; firstVisible = 0; selected = false; error = null
    }

    fun texts() = listOf("Clicked $clicks times", name, "Item $firstVisible", if (selected) "Card (selected)" else "Card")

    fun semanticTree(): String {
        fun node(tag: String, role: String, text: String, extra: String = "") =
            """{"testTag":"$tag","role":"$role","text":"${escape(text)}"$extra}"""
        val texts = texts()
        return """{"windowId":"$mainWindow","width":$width,"height":$height,"children":[""" + listOf(
            node("counter", "Button", texts[0]),
            node("name", "TextField", texts[1]),
            node("list", "List", texts[2], ""","firstVisibleItemIndex":$firstVisible,"itemCount":$LIST_SIZE"""),
            node("card", "Card", texts[3], ""","selected":$selected"""),
        ).joinToString(",") + "]}"
    }

    /**
     * The screenshot here only draws the four text lines in black on a white image of the window's
     * size, unlike the application, whose screenshot shows its rendered window.
     */
    fun screenshot(): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, width, height)
        graphics.color = Color.BLACK
        texts().forEachIndexed { i, text -> graphics.drawString(text, 20, 40 + 40 * i) }
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Runs [action] on the node [testTag]; a node that does not support it fails with the UI error. */
    fun perform(testTag: String, action: UIAction) {
        when {
            testTag == "counter" && action == UIAction.Click -> clicks++
            testTag == "name" && action is UIAction.SetText -> name = action.text
            testTag == "list" && action is UIAction.ScrollToIndex && action.index in 0 until LIST_SIZE ->
                firstVisible = action.index
            testTag == "list" && action is UIAction.ScrollBy ->
                firstVisible = (firstVisible + (action.deltaY / 40).toInt()).coerceIn(0, LIST_SIZE - 1)
            testTag == "card" && action == UIAction.LongClick -> selected = !selected
            else -> error("Node '$testTag' does not support $action")
        }
    }
}

private fun escape(text: String) = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

fun main() {
    val ui = Ui()
    val pidFile = HotReloadEnvironment.pidFile
    val port = HotReloadEnvironment.orchestrationPort
    val handle: OrchestrationHandle = if (port != null) OrchestrationClient(port) else OrchestrationServer().also { server ->
        val properties = Properties()
        properties["pid"] = ProcessHandle.current().pid().toString()
        properties["orchestration.port"] = server.port.toString()
        pidFile?.let { file -> Files.newOutputStream(file).use { properties.store(it, null) } }
    }
    val shutdown = CountDownLatch(1)

    fun log(line: String) {
        println(line)
        pidFile?.let { Files.writeString(it.chrLogFile, "$line\n", CREATE, APPEND) }
    }

    // A reload request here always succeeds and only counts the reload, unlike the application,
    // which loads the changed code and can report a failed reload.
    fun handle(message: OrchestrationMessage): OrchestrationMessage? = when (message) {
        is ShutdownRequest -> Ack(true, null)
        is ReloadRequest -> ReloadResult(true, null).also { ui.reloads++ }
        is RestartRequest, is ResetUIRequest -> Ack(true, null).also { ui.reset() }
        is ListWindowsRequest -> WindowsList(listOf(WindowsList.Window(mainWindow, "Application", ui.width, ui.height)))
        is ResizeWindowRequest -> onWindow(message.windowId) { ui.width = message.width; ui.height = message.height; Ack(true, null) }
        is SemanticTreeRequest -> onWindow(message.windowId) { SemanticTree(mainWindow, ui.semanticTree()) }
        is ScreenshotRequest -> onWindow(message.windowId) { Screenshot(mainWindow, ui.screenshot()) }
        is UIErrorRequest -> UIError(ui.error)
        is UIActionRequest -> onWindow(message.windowId) {
            runCatching { ui.perform(message.testTag, message.action) }.fold(
                { Ack(true, null) },
                { failure -> ui.error = failure.message; Ack(false, failure.message) },
            )
        }
        else -> null
    }

    handle.subscribe { message ->
        val answer = handle(message) ?: return@subscribe
        log("${message::class.simpleName}: ${answer::class.simpleName}")
        answer.requestId = message.messageId
        handle.send(answer)
        if (message is ShutdownRequest) shutdown.countDown()
    }
    log("application started, window $mainWindow")
    shutdown.await()
    log("shutdown")
    handle.close()
    exitProcess(0)
}

private fun onWindow(windowId: WindowId, answer: () -> OrchestrationMessage): OrchestrationMessage =
    if (windowId == mainWindow) answer() else Ack(false, "Unknown window '$windowId'")

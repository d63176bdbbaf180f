/*
 * Runs the stub application as a child JVM and drives it through MCP tools. The tools are served
 * in-process by runMcpServer on a coroutine, and two in-memory pipes join that server to the
 * client. start launches the child with a pid file path, connects the shared client and polls
 * until a tool call succeeds. Every test reuses that one application, so tests that change its
 * state reset it first or undo the change. withHeadless sets the headless launch properties only
 * around its body.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.ImageContent
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class McpServerTest {
    companion object {
        private val dir: Path = Files.createTempDirectory("mcp-test")
        private val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        private val scope = CoroutineScope(Dispatchers.IO)
        private lateinit var application: Process
        private lateinit var client: Client

        /** A client of the server that [runMcpServer] serves for [pidFile], over pipes. */
        fun connect(pidFile: Path): Client = runBlocking {
            // The two one-way pipes are crossed: client requests written to toServer become the
            // server's input, and server replies written to toClient become the client's input.
            val toServer = Pipe.open()
            val toClient = Pipe.open()
            // The server is launched on the class scope rather than in runBlocking's own scope, so
            // runBlocking does not wait for the long-running server before it returns the client.
            scope.launch {
                runMcpServer(pidFile, Channels.newInputStream(toServer.source()).asSource().buffered(),
                    Channels.newOutputStream(toClient.sink()).asSink().buffered())
            }
            Client(Implementation("test", "1")).apply {
                connect(StdioClientTransport(Channels.newInputStream(toClient.source()).asSource().buffered(),
                    Channels.newOutputStream(toServer.sink()).asSink().buffered()))
            }
        }

        @BeforeClass @JvmStatic
        fun start() {
            val pidFile = dir.resolve("app.pid")
            // The test's own classpath lets the child find the stub's main class. With no
            // orchestration port given, the stub starts its own server and writes its pid and port
            // to the pid file.
            application = ProcessBuilder(java, "-Dcompose.reload.pidFile=$pidFile", "-cp", System.getProperty("java.class.path"),
                "org.jetbrains.compose.reload.stub.ApplicationKt").inheritIO().start()
            client = connect(pidFile)
            // The child needs time to start, so list_windows is tried up to 100 times, 100 ms
            // apart (about 10 s). return@run leaves at the first success; after 100 failures start
            // returns anyway, and the tests then fail on their own calls.
            run { repeat(100) { if (call("list_windows").isError != true) return@run; Thread.sleep(100) } }
        }

        @AfterClass @JvmStatic
        fun stop() = application.destroy()

        fun call(tool: String, arguments: Map<String, Any?> = emptyMap(), on: Client = client): CallToolResult =
            runBlocking { on.callTool(tool, arguments)!! }
    }

    private val CallToolResult.text get() = (content.single() as TextContent).text

    /**
     * A null isError counts as success, as does false, and the assertion message shows the
     * content.
     */
    private fun ok(tool: String, arguments: Map<String, Any?> = emptyMap()): String =
        call(tool, arguments).also { assertTrue("$tool: ${it.content}", it.isError != true) }.text

    private fun failure(tool: String, arguments: Map<String, Any?> = emptyMap(), on: Client = client): String =
        call(tool, arguments, on).also { assertEquals(true, it.isError) }.text

    private fun screenshotSize(arguments: Map<String, Any?>): Pair<Int, Int> {
        // The screenshot is a single image item whose data is a base64 PNG; ImageIO decodes it
        // only to read its pixel size.
        val png = Base64.getDecoder().decode((call("take_screenshot", arguments).content.single() as ImageContent).data)
        return ImageIO.read(png.inputStream()).let { it.width to it.height }
    }

    @Test
    fun `reload is awaited and restart answers`() {
        runBlocking {
            val awaited = async(Dispatchers.IO) { call("await_reload").text }
            // This gives await_reload time to be waiting before reload is triggered, so the reload
            // below is the one it awaits.
            delay(500)
            assertEquals("Reload succeeded", ok("reload"))
            assertEquals("Reload succeeded", awaited.await())
        }
        ok("restart")
    }

    @Test
    fun `logs hold the handled messages`() {
        ok("list_windows")
        assertTrue(ok("get_logs").contains("ListWindowsRequest: WindowsList"))
    }

    @Test
    fun `a failing action is the UI error`() {
        assertEquals("Node 'counter' does not support LongClick", failure("long_click", mapOf("testTag" to "counter")))
        assertEquals("Node 'counter' does not support LongClick", ok("get_ui_error"))
    }

    @Test
    fun `a resized window gives a screenshot of its new size`() {
        assertEquals("main: 'Application' 800x600", ok("list_windows"))
        ok("resize_window", mapOf("windowId" to "main", "width" to 320, "height" to 200))
        assertEquals(320 to 200, screenshotSize(emptyMap()))
        // No windowId is given here. Restoring 800x600 keeps the size asserted by the list_windows
        // check true whatever order the tests run in.
        ok("resize_window", mapOf("width" to 800, "height" to 600))
    }

    @Test
    fun `UI actions show in the semantic tree and reset_ui undoes them`() {
        // The tests share one application, so its state is cleared first and the counts below
        // start from zero.
        ok("reset_ui")
        ok("click", mapOf("testTag" to "counter"))
        ok("long_click", mapOf("testTag" to "card"))
        ok("scroll_to_index", mapOf("testTag" to "list", "index" to 10))
        ok("scroll_by", mapOf("testTag" to "list", "deltaY" to 120))
        ok("set_text", mapOf("testTag" to "name", "text" to "Ada"))
        val tree = ok("get_semantic_tree", mapOf("windowId" to "main"))
        // scroll_to_index sets the first visible item to 10, then a scroll_by of 120 moves it by
        // 120 / 40 = 3 items in the stub, giving 13. The long click toggles the card to selected.
        listOf("Clicked 1 times", "\"selected\":true", "\"firstVisibleItemIndex\":13", "\"text\":\"Ada\"").forEach {
            assertTrue(tree, tree.contains(it))
        }
        ok("reset_ui")
        assertTrue(ok("get_semantic_tree").contains("Clicked 0 times"))
    }

    @Test
    fun `a headless session is screenshot and closed`() {
        val argFile = dir.resolve("app.args")
        Files.writeString(argFile, "-cp \"${System.getProperty("java.class.path")}\" org.jetbrains.compose.reload.stub.ApplicationKt\n")
        val started = withHeadless(java, argFile) { ok("run_headless") }
        val sessionId = started.substringAfterLast(' ')
        // This counts the child processes of this JVM whose arguments mention orchestration.port,
        // which the test expects to match only the headless session.
        val headless = { ProcessHandle.current().children().filter { p -> p.info().arguments().orElse(emptyArray()).any { "orchestration.port" in it } }.count() }
        assertEquals(1L, headless())
        assertEquals(800 to 600, screenshotSize(mapOf("sessionId" to sessionId)))
        ok("close_headless", mapOf("sessionId" to sessionId))
        assertEquals(0L, headless())
    }

    @Test
    fun `errors are results`() {
        val unconnected = connect(dir.resolve("none.pid"))
        assertTrue(failure("reload", on = unconnected).startsWith("No application is connected"))
        assertEquals("Missing required parameter 'index'", failure("scroll_to_index", mapOf("testTag" to "list")))
        assertEquals("Missing required parameter 'text'", failure("set_text", mapOf("testTag" to "name")))
        assertEquals("No window 'other'; windows: main", failure("get_semantic_tree", mapOf("windowId" to "other")))
        assertTrue(failure("run_headless").startsWith("Headless launch is not configured"))
        val argFile = dir.resolve("bad.args")
        Files.writeString(argFile, "-cp none no.such.Main\n")
        val exited = withHeadless(java, argFile) { failure("run_headless") }
        assertTrue(exited, exited.contains("exited with code 1") && exited.contains("no.such.Main"))
    }

    /**
     * The properties are cleared in finally, so a failing body cannot leave headless launching
     * configured for later tests, such as the unconfigured check in the errors test.
     */
    private fun <T> withHeadless(javaBinary: String, argFile: Path, body: () -> T): T {
        System.setProperty("compose.reload.headless.javaBinary", javaBinary)
        System.setProperty("compose.reload.headless.argFile", argFile.toString())
        try {
            return body()
        } finally {
            System.clearProperty("compose.reload.headless.javaBinary")
            System.clearProperty("compose.reload.headless.argFile")
        }
    }
}

/*
 * Accepts loopback connections on a daemon thread and keeps them in a copy-on-write list; each
 * connection removes itself once its reader stops. A message read from one client is relayed to
 * every other client and then given to the server's own listeners. A failed send to one client is
 * swallowed, so it does not stop delivery to the rest.
 */
package org.jetbrains.compose.reload.orchestration

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Listens on 127.0.0.1 ([port] 0 picks a free one) and relays what one client sends to the others.
 */
class OrchestrationServer(port: Int = 0) : OrchestrationHandle {
    private val serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Connection>()
    private val listeners = Listeners()

    val port: Int get() = serverSocket.localPort
    val clientCount: Int get() = clients.size

    init {
        thread(isDaemon = true, name = "orchestration-server") {
            // close() closes the server socket, which makes accept throw; runCatching then ends
            // this loop.
            runCatching {
                while (true) {
                    val socket = serverSocket.accept()
                    clients += Connection(socket, onClosed = { clients.remove(it) }) { from, message ->
                        clients.filter { it !== from }.forEach { runCatching { it.send(message) } }
                        listeners.notify(message)
                    }
                }
            }
        }
    }

    override fun send(message: OrchestrationMessage) = clients.forEach { runCatching { it.send(message) } }

    override fun subscribe(listener: (OrchestrationMessage) -> Unit): Disposable = listeners.add(listener)

    override fun close() {
        serverSocket.close()
        clients.forEach { it.close() }
    }
}

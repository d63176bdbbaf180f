/*
 * Connects at construction to the orchestration server's loopback port and passes each message its
 * connection reads to every subscribed listener.
 */
package org.jetbrains.compose.reload.orchestration

import java.net.InetAddress
import java.net.Socket

/** Connects to the [OrchestrationServer] on 127.0.0.1 at [port]. */
class OrchestrationClient(port: Int) : OrchestrationHandle {
    private val listeners = Listeners()
    /**
     * Socket connects in its constructor, so building a client throws if nothing listens on port.
     */
    private val connection = Connection(Socket(InetAddress.getLoopbackAddress(), port)) { _, message ->
        listeners.notify(message)
    }

    override fun send(message: OrchestrationMessage) = connection.send(message)

    override fun subscribe(listener: (OrchestrationMessage) -> Unit): Disposable = listeners.add(listener)

    override fun close() = connection.close()
}

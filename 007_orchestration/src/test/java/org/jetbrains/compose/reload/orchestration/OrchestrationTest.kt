/*
 * Tests the orchestration server and its clients over real loopback sockets on a free port.
 * received() subscribes a blocking queue, and next() waits up to 5 seconds for a message.
 * awaitClients polls clientCount because the server registers connections on its own accept
 * thread.
 */
package org.jetbrains.compose.reload.orchestration

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage.Ack
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage.ReloadRequest
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage.ShutdownRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OrchestrationTest {
    private fun OrchestrationHandle.received() = LinkedBlockingQueue<OrchestrationMessage>().also { queue -> subscribe { queue.add(it) } }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: error("nothing received")

    /**
     * On timeout this returns without failing, and the next() that follows then reports the
     * problem.
     */
    private fun OrchestrationServer.awaitClients(count: Int) {
        val deadline = System.currentTimeMillis() + 5000
        while (clientCount < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun `a request reaches a client and its answer comes back matched by requestId`() {
        OrchestrationServer().use { server ->
            OrchestrationClient(server.port).use { client ->
                server.awaitClients(1)
                // Both queues subscribe before anything is sent, so no message arrives unheard.
                val atClient = client.received()
                val atServer = server.received()
                val request = ReloadRequest()
                server.send(request)
                val received = atClient.next()
                assertEquals(request.messageId, received.messageId)
                client.send(Ack(true, null).apply { requestId = received.messageId })
                // With only one client there is nobody to relay to, so the server's own listener
                // gets the Ack carrying the request's id.
                assertEquals(request.messageId, atServer.next().requestId)
            }
        }
    }

    @Test
    fun `a client's message is relayed to the others and a disposed subscription hears nothing more`() {
        OrchestrationServer().use { server ->
            OrchestrationClient(server.port).use { first ->
                OrchestrationClient(server.port).use { second ->
                    server.awaitClients(2)
                    val atSecond = second.received()
                    val disposedQueue = LinkedBlockingQueue<OrchestrationMessage>()
                    // The subscription is disposed at once, before any message is sent.
                    second.subscribe { disposedQueue.add(it) }.dispose()
                    first.send(ShutdownRequest("relay"))
                    // The two messages are equal even though their messageIds differ, because data
                    // class equality compares reason only.
                    assertEquals(ShutdownRequest("relay"), atSecond.next())
                    // The 200 ms wait covers a listener that would be called after the atSecond
                    // queue on the same reader thread.
                    assertNull(disposedQueue.poll(200, TimeUnit.MILLISECONDS))
                }
            }
        }
    }
}

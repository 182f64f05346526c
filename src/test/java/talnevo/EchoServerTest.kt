/*
 * Runs the library's echo program in a daemon thread, then checks what a WebSocket client gets
 * back on port 9999 and what the interop socket answers on 9998. Setup waits through connectWhenUp
 * until a handshake succeeds, so every test starts with the server listening. The last test builds
 * its own Server on port 9997 with a SynchronousListener. It checks that events from concurrent
 * clients reach that listener one at a time.
 */
package talnevo

import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.SynchronousListener
import talnevo.kWebSocket.Server

/**
 * The echo program (talnevo.MainKt) and the library's rules under it.
 */
class EchoServerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun start() {
            // Daemon, so the thread running main cannot keep the JVM alive after the tests.
            thread(isDaemon = true) { main(arrayOf()) }
            TestClient.connectWhenUp("/").close()
        }
    }

    @Test
    fun echoesTextAndBinary() {
        val client = TestClient("/any/path")
        // The non-ASCII character, and the bytes 0 and -1, must come back unchanged.
        client.send("héllo")
        assertEquals("héllo", client.next())
        client.sendBinary(byteArrayOf(0, -1, 2))
        assertArrayEquals(byteArrayOf(0, -1, 2), TestClient.poll(client.binaries))
    }

    @Test
    fun answersInterop() {
        Socket("localhost", 9998).use {
            TestClient.interop(it, "{\"hello\":1}")
            assertEquals("{\"ayyyy\":\"lmao\"}", TestClient.readInterop(it))
        }
    }

    // The JDK's client sends a text over 16384 characters as CONTINUATION frames
    @Test
    fun echoesPayloadsWithExtendedLengthsAndFragments() {
        val client = TestClient("/")
        // 126 is the smallest payload that needs the 16-bit extended length, 40000 is past the
        // 16384 characters at which the client fragments, and 70000 exceeds 65535, so it needs the
        // 64-bit length.
        for (size in listOf(126, 40000, 70000)) {
            // The trailing é makes the UTF-8 byte length one more than the character count.
            val text = "x".repeat(size - 1) + "é"
            client.send(text)
            // assertTrue with a label keeps a failure report from printing the whole text.
            assertTrue("echo of $size characters", text == client.next())
            // toByte() wraps past 127, so the bytes cycle through all 256 values.
            val bytes = ByteArray(size) { it.toByte() }
            client.sendBinary(bytes)
            assertArrayEquals(bytes, TestClient.poll(client.binaries))
        }
    }

    @Test
    fun answersPingAndClose() {
        val client = TestClient("/")
        // The pong must carry back the ping's exact payload.
        client.ws.sendPing(java.nio.ByteBuffer.wrap(byteArrayOf(1, 2, 3))).get()
        assertArrayEquals(byteArrayOf(1, 2, 3), TestClient.poll(client.pongs))
        // The server's close must echo the 4000 status the client sent.
        client.ws.sendClose(4000, "bye").get()
        assertEquals(4000, TestClient.poll(client.closes))
    }

    @Test
    fun callsSynchronousListenerOneAtATime() {
        // inside counts calls running right now; overlaps counts each call that started while
        // another was still inside.
        val inside = AtomicInteger()
        val overlaps = AtomicInteger()
        val events = AtomicInteger()
        val server = Server("localhost", 9997, null)
        server.addListener(object : SynchronousListener() {
            override fun synchronousProcessEvent(e: Event) {
                if (inside.incrementAndGet() > 1)
                    overlaps.incrementAndGet()
                // The sleep lengthens each call, so concurrent calls would show up as overlaps.
                Thread.sleep(2)
                events.incrementAndGet()
                inside.decrementAndGet()
            }

            override fun synchronousProcessClosed(e: Event) {}

            override fun synchronousProcessConnection(c: AbstractClient) {}
        })
        // Three connections each send 20 texts from their own thread at the same time, 60 events
        // in all.
        val clients = (1..3).map { TestClient("/", 9997) }
        clients.map { c -> thread { repeat(20) { c.send("m") } } }.forEach { it.join() }
        // Waits up to about 5 seconds (100 × 50 ms) for all 60 events.
        for (i in 0 until 100) {
            if (events.get() == 60) break
            Thread.sleep(50)
        }
        assertEquals(60, events.get())
        assertEquals(0, overlaps.get())
    }
}

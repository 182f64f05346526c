/*
 * Wraps the JDK's WebSocket client with itself as the listener. The constructor opens the
 * connection, waiting up to 5 seconds, and throws if the handshake fails. The callbacks put each
 * complete text, binary message, pong and close status into blocking queues. Tests read those
 * queues through poll, which waits up to 15 seconds, and through next, json and request, which
 * build on it. The companion object writes and reads the interop framing on a plain socket and
 * either retries a connection or expects it to be refused.
 */
package talnevo

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The tests' WebSocket client (the JDK's), keeping what it gets in queues.
 */
class TestClient(path: String, port: Int = 9999) : WebSocket.Listener {
    val texts = LinkedBlockingQueue<String>()
    val binaries = LinkedBlockingQueue<ByteArray>()
    val pongs = LinkedBlockingQueue<ByteArray>()
    /** Close status codes; -1 when the connection failed */
    val closes = LinkedBlockingQueue<Int>()
    /**
     * Fragments of a text are collected here until the one marked last; binary below works the
     * same way.
     */
    private val text = StringBuilder()
    private val binary = ByteArrayOutputStream()
    /**
     * Declared last so that the queues and buffers exist before any callback can run on the new
     * connection.
     */
    val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:$port$path"), this).get(5, TimeUnit.SECONDS)

    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) {
            texts.add(text.toString())
            text.setLength(0)
        }
        // The JDK delivers each further message only after request(1), so every callback that
        // expects more messages calls it.
        ws.request(1)
        return null
    }

    override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        binary.write(bytes(data))
        if (last) {
            binaries.add(binary.toByteArray())
            binary.reset()
        }
        ws.request(1)
        return null
    }

    override fun onPong(ws: WebSocket, message: ByteBuffer): CompletionStage<*>? {
        pongs.add(bytes(message))
        ws.request(1)
        return null
    }

    /**
     * No request(1) here, since no message follows a close.
     */
    override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        closes.add(statusCode)
        return null
    }

    override fun onError(ws: WebSocket, error: Throwable) {
        // Recording -1 releases close() and any test waiting on closes instead of letting them
        // time out.
        closes.add(-1)
    }

    fun send(s: String) {
        ws.sendText(s, true).get(5, TimeUnit.SECONDS)
    }

    fun sendBinary(b: ByteArray) {
        ws.sendBinary(ByteBuffer.wrap(b), true).get(5, TimeUnit.SECONDS)
    }

    fun next(): String = poll(texts)

    /** The next JSON text that matches, skipping the others */
    fun json(matches: (JSONObject) -> Boolean = { true }): JSONObject {
        // If nothing ever matches, next() throws once its 15-second wait runs out.
        while (true) {
            val o = JSONObject(next())
            if (matches(o))
                return o
        }
    }

    /** Sends the request and gives the code of the next answer that has one */
    fun request(json: String): Int {
        send(json)
        // Answers without a code, such as room updates, are consumed and lost.
        return json { it.has("code") }.getInt("code")
    }

    fun close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
        // Returns only after the server's close (or -1) arrives, so the close handshake is
        // finished before the test moves on.
        poll(closes)
    }

    companion object {
        fun <T> poll(queue: LinkedBlockingQueue<T>): T =
                queue.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("nothing received in time")

        private fun bytes(b: ByteBuffer): ByteArray {
            val a = ByteArray(b.remaining())
            b.get(a)
            return a
        }

        /** Sends an interop message: its 4 bytes big-endian length, then the content */
        fun interop(socket: Socket, content: String) {
            val out = DataOutputStream(socket.getOutputStream())
            // The prefix is the UTF-8 byte count, not the character count; for "é" it is 2.
            out.writeInt(content.toByteArray().size)
            out.write(content.toByteArray())
        }

        fun readInterop(socket: Socket): String {
            val input = DataInputStream(socket.getInputStream())
            // readInt takes the 4-byte big-endian length, then readFully blocks until exactly that
            // many bytes have arrived.
            val content = ByteArray(input.readInt())
            input.readFully(content)
            return String(content)
        }

        /** Waits until the path takes a client */
        fun connectWhenUp(path: String): TestClient {
            // 300 tries, 100 ms apart, give the server about 30 seconds plus each try's handshake
            // time.
            for (i in 0 until 300) {
                try {
                    return TestClient(path)
                } catch (e: Exception) {
                    Thread.sleep(100)
                }
            }
            throw AssertionError("$path takes no client")
        }

        fun assertRefused(path: String) {
            try {
                // Any exception from the handshake, including its 5-second timeout, counts as
                // refused.
                TestClient(path)
            } catch (e: Exception) {
                return
            }
            throw AssertionError("$path took a client")
        }
    }
}

package talnevo.kWebSocket

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Clients.InteropClient
import talnevo.kWebSocket.Clients.WSClient
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A WebSocket server (RFC 6455) listening on host:port, with a thread for each client.
 * A client goes to every listener whose filter accepts it; one that no listener
 * accepts is refused. An interop socket may be started beside it.
 * @param sslContext when given, the server socket is a TLS one
 * @see Listener
 */
class Server(host: String, port: Int, sslContext: SSLContext?) {
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val interopListeners = CopyOnWriteArrayList<Listener>()

    /**
     * The accept thread starts here, so clients can arrive before any listener is added. Without
     * sslContext the socket is plain TCP.
     */
    init {
        val address = InetAddress.getByName(host)
        accept(sslContext?.serverSocketFactory?.createServerSocket(port, BACKLOG, address)
                ?: ServerSocket(port, BACKLOG, address), this::serveWebSocket)
    }

    /**
     * Starts the interop socket: its clients send and get InteropMessages, each framed
     * as a 4 bytes big-endian length then that many bytes.
     */
    fun startInteropServer(host: String, port: Int) {
        // Plain TCP, even when the WebSocket side uses TLS.
        accept(ServerSocket(port, BACKLOG, InetAddress.getByName(host)), this::serveInterop)
    }

    fun addListener(l: Listener) {
        listeners.add(l)
    }

    /**
     * The listener gets nothing more, from the clients it has too.
     */
    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    fun addInteropListener(l: Listener) {
        interopListeners.add(l)
    }

    /**
     * Waits for ever, while the clients are served.
     */
    fun block() {
        // Never counted down. Every server thread is a daemon, so this is what keeps the JVM
        // running.
        CountDownLatch(1).await()
    }

    private fun accept(serverSocket: ServerSocket, serve: (Socket) -> Unit) {
        thread(isDaemon = true, name = "kWebSocket accept ${serverSocket.localPort}") {
            while (true) {
                // A failed accept is skipped and the loop goes on.
                val socket = try { serverSocket.accept() } catch (e: IOException) { continue }
                thread(isDaemon = true) {
                    try {
                        serve(socket)
                    } catch (e: IOException) {
                    } finally {
                        // Closed whatever serve did, an early return after an error reply
                        // included.
                        socket.close()
                    }
                }
            }
        }
    }

    private fun serveWebSocket(socket: Socket) {
        // Frames are later read from this same buffered stream, because the buffer may already
        // hold bytes past the headers.
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val request = readRequest(input)
        // Second word of the request line: "GET /channel/3 HTTP/1.1" gives /channel/3.
        val path = request.firstOrNull()?.split(" ")?.getOrNull(1)
        // The header name is matched ignoring case.
        val key = request.firstOrNull { it.startsWith("sec-websocket-key:", true) }?.substringAfter(":")?.trim()
        val output = socket.getOutputStream()
        if (path == null || key == null) {
            output.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val client = WSClient(socket, path)
        // Filters run once, here, so the listeners a client goes to are fixed when it connects.
        val accepting = listeners.filter { it.filter(client) }
        if (accepting.isEmpty()) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        // Base64 of the SHA-1 of the key followed by the RFC 6455 GUID.
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + WEBSOCKET_GUID).toByteArray()))
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        serve(client, accepting, listeners, WSMessage(OpCode.CONNECTION_CLOSED)) { nextMessage(client, input) }
    }

    private fun serveInterop(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val client = InteropClient(socket)
        val accepting = interopListeners.filter { it.filter(client) }
        serve(client, accepting, interopListeners, InteropMessage()) {
            try {
                // readInt is big-endian. An EOF before or inside a message ends the connection.
                val content = ByteArray(input.readInt())
                input.readFully(content)
                InteropMessage(wrapMultiplateformBuffer(content))
            } catch (e: EOFException) {
                null
            }
        }
    }

    /**
     * Hands the client's messages to the accepting listeners that are still registered,
     * until next gives null; then processClosed once.
     */
    private fun serve(client: AbstractClient, accepting: List<Listener>, registered: List<Listener>,
                      closing: Message, next: () -> Message?) {
        // No listener takes the client: it is closed with no call at all.
        if (accepting.isEmpty())
            return
        accepting.forEach { it.processConnection(client) }
        try {
            while (true) {
                val message = next() ?: break
                // A listener removed with removeListener stops getting events, though the client
                // stays connected.
                accepting.filter { registered.contains(it) }.forEach { it.processEvent(Event(client, message)) }
            }
        } catch (e: IOException) {
        } finally {
            client.close()
            // Runs after EOF, IOException or a close frame; each accepting listener still
            // registered gets it once.
            accepting.filter { registered.contains(it) }.forEach { it.processClosed(Event(client, closing)) }
        }
    }

    /**
     * The next TEXT or BINARY message of the client, its CONTINUATION frames added,
     * answering PINGs on the way; null when the client closes.
     */
    private fun nextMessage(client: WSClient, input: DataInputStream): WSMessage? {
        var fragmented: WSMessage? = null
        while (true) {
            val raw = readFrame(input) ?: return null
            val message = WSMessage(wrapMultiplateformBuffer(raw))
            // The FIN bit is set on the last frame of a message.
            val fin = raw[0].toInt() and 0x80 != 0
            when (message.opcode) {
                OpCode.TEXT, OpCode.BINARY -> if (fin) return message else fragmented = message
                OpCode.CONTINUATION -> {
                    // A CONTINUATION with no fragment started is dropped.
                    fragmented?.add(message.binaryContent)
                    if (fin && fragmented != null)
                        return fragmented
                }
                OpCode.PING -> {
                    val pong = WSMessage(OpCode.PONG)
                    // The PONG carries the PING's payload, as RFC 6455 requires.
                    pong.add(message.binaryContent)
                    client.send(pong)
                }
                OpCode.CONNECTION_CLOSED -> {
                    // The close frame is sent back before the connection ends.
                    client.send(message)
                    return null
                }
                else -> {}
            }
        }
    }

    /**
     * A whole frame: header, masking key and payload; null at the end of the stream,
     * for an unmasked frame, which a client must not send, or for a payload longer than an array.
     */
    private fun readFrame(input: DataInputStream): ByteArray? {
        val first = input.read()
        val second = input.read()
        // Mask bit of the second byte: a client must mask every frame.
        if (first < 0 || second < 0 || second and 0x80 == 0)
            return null
        // 126 means a 2-byte length follows and 127 an 8-byte one; otherwise the 7 bits are the
        // length.
        val length = when (second and 0x7F) {
            126 -> 2
            127 -> 8
            else -> 0
        }
        // Second byte 0xFE gives 2 length bytes, so the header is 2 + 2 + 4 mask bytes = 8.
        val header = ByteArray(2 + length + 4)
        header[0] = first.toByte()
        header[1] = second.toByte()
        input.readFully(header, 2, length + 4)
        var payloadLength = (second and 0x7F).toLong()
        if (length > 0) {
            payloadLength = 0
            for (i in 2 until 2 + length)
                payloadLength = (payloadLength shl 8) or (header[i].toLong() and 0xFF)
        }
        // An 8-byte length with its top bit set reads negative and is refused. The upper bound
        // keeps header plus payload within one array.
        if (payloadLength !in 0..Int.MAX_VALUE - header.size)
            return null
        // Read as the bytes come, not allocated at the declared length
        val payload = input.readNBytes(payloadLength.toInt())
        // The stream ended inside the payload. The EOFException ends the serve loop, and
        // processClosed still runs.
        if (payload.size < payloadLength)
            throw EOFException()
        return header + payload
    }

    /**
     * The lines of the HTTP request, up to the empty line.
     */
    private fun readRequest(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            when {
                c < 0 -> return lines
                // CR is dropped, so CRLF and LF both end a line. Each byte becomes one char.
                c == '\n'.toInt() && line.length == 0 -> return lines
                c == '\n'.toInt() -> {
                    lines.add(line.toString())
                    line.setLength(0)
                }
                c != '\r'.toInt() -> line.append(c.toChar())
            }
        }
    }

    companion object {
        private const val BACKLOG = 50
        private const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}

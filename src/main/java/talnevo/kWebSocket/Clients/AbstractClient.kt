package talnevo.kWebSocket.Clients

import java.io.IOException
import java.net.Socket
import talnevo.kWebSocket.Message.Message

/**
 * A client connected to the Server.
 * @see WSClient
 * @see InteropClient
 */
abstract class AbstractClient(val socket: Socket) {
    /**
     * What the listeners keep about the client; use it under synchronized.
     */
    val data: MutableMap<String, Any> = HashMap()

    /**
     * Fetched once. send locks on it so frames from the keep-alive thread and the client's threads
     * never interleave.
     */
    private val output = socket.getOutputStream()

    /**
     * Writes the message to the client, one writer at a time.
     * A client that has gone away is ignored.
     * @param message
     */
    fun send(message: Message) {
        // Encoded before taking the lock, so only the write holds it.
        val bytes = message.toBytes().toArray()
        synchronized(output) {
            try {
                output.write(bytes)
                output.flush()
            } catch (e: IOException) {
            }
        }
    }

    fun close() {
        try {
            socket.close()
        } catch (e: IOException) {
        }
    }
}

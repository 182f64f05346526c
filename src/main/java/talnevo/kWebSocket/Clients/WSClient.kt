package talnevo.kWebSocket.Clients

import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A WebSocket client.
 * @param url the path of its request, e.g. /channel/3
 */
class WSClient(socket: Socket, val url: String) : AbstractClient(socket) {
    private var keepAlive: ScheduledFuture<*>? = null

    /**
     * Sends a PING frame every KEEP_ALIVE_SECONDS until the client closes.
     */
    fun enableKeepAlive() {
        // A second call keeps the existing schedule.
        if (keepAlive != null)
            return
        keepAlive = keepAliveTimer.scheduleAtFixedRate({
            if (socket.isClosed)
                // The task cancels itself once the socket is closed. The first run comes after 30
                // s, by which time keepAlive is set.
                keepAlive?.cancel(false)
            else
                send(WSMessage(OpCode.PING))
        }, KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS)
    }

    companion object {
        const val KEEP_ALIVE_SECONDS = 30L

        private val keepAliveTimer = Executors.newSingleThreadScheduledExecutor { r ->
            val t = Thread(r, "kWebSocket keep-alive")
            // Daemon, so the shared timer never keeps the JVM alive.
            t.isDaemon = true
            t
        }
    }
}

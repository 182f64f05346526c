package talnevo

import talnevo.kWebSocket.Server

/**
 * Starts the server and interop endpoint with the two sample listeners, then blocks.
 */
fun main(args: Array<String>) {
    val server = Server("0.0.0.0", 9999, null)
    server.startInteropServer("localhost", 9998)
    server.addListener(implListener())
    server.addInteropListener(implInterop())
    server.block()
}

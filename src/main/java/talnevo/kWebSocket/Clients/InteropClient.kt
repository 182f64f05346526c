package talnevo.kWebSocket.Clients

import java.net.Socket

/**
 * A client of the interop socket: it sends and gets InteropMessages.
 */
class InteropClient(socket: Socket) : AbstractClient(socket)

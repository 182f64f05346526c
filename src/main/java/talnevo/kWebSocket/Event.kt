package talnevo.kWebSocket

import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Message.Message

/**
 * What a listener gets: the client and the message it sent
 * (or, when it has closed, its last message).
 */
class Event(val client: AbstractClient, val message: Message)

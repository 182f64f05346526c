package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer

/**
 * A InteropMessage is a message with a format optimised for interop between client and server
 * using this library.
 * Important: it continue to respect the WebSocket protocol, so it is possible to use an
 * InteropMessage between client/server with this library and any Java Message object
 * from an external WebSocket library.
 * The payload has the following structure:
 * - message size (byte binaryContent message)
 * - binaryContent message
 */
class InteropMessage : Message {

    constructor(raw: MultiplateformBuffer) : super(raw)

    constructor() : super()

    override fun toBytes(): MultiplateformBuffer {
        // Four bytes hold the content length as an Int, then the content follows. For example, 3
        // bytes of content give a 7-byte result whose first four bytes carry 3.
        var returned = allocMultiplateformBuffer(4)

        // write message size
        returned.putInt( binaryContent.size().toInt())

        // write content
        returned = returned.plus(binaryContent)
        return returned
    }

    override fun decodePayload(raw: MultiplateformBuffer) {
        binaryContent = raw
    }

    override fun clone(): Message {
        return InteropMessage(binaryContent.clone())
    }
}

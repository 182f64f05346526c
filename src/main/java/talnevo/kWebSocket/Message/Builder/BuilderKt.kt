/*
 * Builds outgoing messages: a close message optionally carrying an encoded reason, a text message
 * holding the string, and an interop message wrapping the encoded string's buffer.
 */
@file:JvmName("BuilderKt")

package talnevo.kWebSocket.Message.Builder

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

fun buildCloseToken(reason: String?): WSMessage {
    val r = WSMessage(OpCode.CONNECTION_CLOSED)

    // A null reason leaves the close message with nothing added to it.
    reason?.let{
        r.add(talnevo.kWebSocket.Collections.wrapMultiplateformBuffer(encode(it)))
    }

    return r
}

fun buildTextMessage(text: String): WSMessage{
    val r = WSMessage(OpCode.TEXT)
    r.add(text)
    return r
}

fun buildInteropMessage(data: String): InteropMessage{
    return InteropMessage(talnevo.kWebSocket.Collections.wrapMultiplateformBuffer(encode(data)))
}

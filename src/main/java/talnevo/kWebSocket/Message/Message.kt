package talnevo.kWebSocket.Message

import kotlin.properties.Delegates
import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer

/**
 * Message abstract class represent a WebSocket frame, the payload part.
 * A message get its content from a ByteBuffer and can be used to send
 * data to the endpoint of the WebSocket connexion.
 * The requirement for this class is to be able to parse a binary message
 * and to be able to write itself into a binary format.
 * @see WSMessage
 * @see InteropMessage
 */
abstract class Message {
    /**
     * Binary content of the message; unmasked sequence of bytes.
     * If the user want to send data he should write his data into
     * this ButeBuffer.
     */
    var binaryContent by Delegates.observable(allocMultiplateformBuffer(0)) { _, _, _ ->
        stringContent = toString()
    }

    /**
     * The binary content as a String. If the content contains invalid UTF-8 byte sequence,
     * it means that this String is not readable/incorrect and binaryContent should be used
     * instead.
     */
    var stringContent = ""

    constructor(raw: MultiplateformBuffer) {
        // This class's property initializers have already run, so the binaryContent observer can
        // set stringContent. Subclass initializers have not run yet, and they would overwrite
        // fields set in decodePayload.
        decodePayload(raw)
    }

    constructor() {}

    protected abstract fun decodePayload(raw: MultiplateformBuffer)

    abstract fun toBytes(): MultiplateformBuffer

    abstract fun clone(): Message

    override fun toString(): String {
        var string = ""

        binaryContent.split().forEach { b ->
            string += decode(b.toArray())
        }


        return string
    }

    /**
     * Concatenate a ByteBuffer to binaryContent.
     * @param b
     */
    fun add(b: MultiplateformBuffer) {
        // The assignment goes through the observable delegate, which decodes the whole content
        // again into stringContent.
        binaryContent = binaryContent.plus(b)
    }

    /**
     * Copy the string UTF8 byte representation and put it into binaryContent.
     * @param s
     */
    fun add(s: String) {
        // The string is stored as UTF-8 bytes, so "é" adds 2 bytes.
        add(wrapMultiplateformBuffer(encode(s)))
    }

}

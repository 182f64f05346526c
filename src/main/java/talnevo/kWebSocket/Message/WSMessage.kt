package talnevo.kWebSocket.Message

import kotlin.experimental.xor
import talnevo.ByteBuffer.ByteBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getBinaryOpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

/**
 * WSMessages parse the payload part of a byte stream to create a Message.
 * This format is the one defined by the WebSocket protocol.
 * Here is the frame format:
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-------+-+-------------+-------------------------------+
 * |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
 * |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
 * |N|V|V|V|       |S|             |   (if payload len==126/127)   |
 * | |1|2|3|       |K|             |                               |
 * +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
 * |     Extended payload length continued, if payload len == 127  |
 * + - - - - - - - - - - - - - - - +-------------------------------+
 * |                               |Masking-key, if MASK set to 1  |
 * +-------------------------------+-------------------------------+
 * | Masking-key (continued)       |          Payload Data         |
 * +-------------------------------- - - - - - - - - - - - - - - - +
 * :                     Payload Data continued ...                :
 * + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
 * |                     Payload Data continued ...                |
 * +---------------------------------------------------------------+
 * @see Message
 */
class WSMessage : Message {

    /**
     * opcode predefined value represent the type of the message, like
     * text, binary, ping...
     */
    lateinit var opcode : OpCode
        protected set


    constructor(raw: MultiplateformBuffer) : super(raw)

    constructor(op: OpCode) : super() {
        this.opcode = op
    }

    override fun decodePayload(raw: MultiplateformBuffer) {
        this.opcode = getOpcode(raw[0])

        raw.setCursor(1)
        // In byte 1 the top bit is the MASK flag, dropped by 0x7F. The low seven bits are the
        // length or the 126/127 marker, e.g. 0xFE gives 126.
        val second = raw.byte.toInt()
        var datalength = (0x7F and second).toLong()
        var payloadOffset = 2

        // The reads below continue from byte 2, so payloadOffset ends up where the masking key
        // starts: 2, 4 or 10.
        when (datalength) {
            126L -> { // payload is coded into the 2 following bytes
                datalength = raw.uShort.toLong()
                payloadOffset = 4
            }

            127L -> { // payload is coded into the 8 following bytes
                datalength = raw.long
                payloadOffset = 10
            }
        }

        // An empty payload skips the key and leaves binaryContent empty.
        if (datalength > 0) {

            // The key is always read after the length, so incoming frames are treated as masked.
            val mask = raw.copyOfRange(payloadOffset, payloadOffset + 4).toArray()

            raw.removeOfRange(0,payloadOffset.toLong() + 4)


            var fullindex = 0
                for (buf in raw.split())
                {
                    val buffer1 = ByteArray(buf.size().toInt())
                    var bufindex = 0
                    for( b in buf.toArray())
                    {
                        // fullindex runs across all segments, so the key keeps its phase across
                        // boundaries. After a 5-byte segment, the next byte uses key byte 1.
                        val maskIndex = fullindex and 3 // x % 4 == x & 3
                        buffer1[bufindex] = (b xor mask[maskIndex]).toByte()
                        bufindex++
                        fullindex++
                    }

                    binaryContent = binaryContent.plus(wrapMultiplateformBuffer(buffer1))
                }


        }
    }


    override fun toBytes(): MultiplateformBuffer {
        // unmasked anymore
        val payloadSize = binaryContent.size()
        val header: ByteBuffer
        // if =< 125, this number gives us the frame size
        if (payloadSize <= 125) {
            header = ByteBuffer(2)
            // 0x80 sets FIN, and the MASK bit stays clear, so the payload goes out unmasked.
            header.put((0x80 + getBinaryOpCode(opcode)).toByte()) // set FIN and opcode
            header.put(binaryContent.size().toInt().toByte())
        } else if (payloadSize < 0xffff) {
            // if < 65535, we can use a 16 bit field
            header = ByteBuffer(4)
            header.put((0x80 + getBinaryOpCode(opcode)).toByte()) // set FIN and opcode
            header.put(126.toByte())
            // toShort keeps the low 16 bits, so 40000 still carries the correct unsigned pattern.
            header.putShort(payloadSize.toInt().toShort())
        } else {
            // else, use a 64 bit field
            header = ByteBuffer(10)
            header.put((0x80 + getBinaryOpCode(opcode)).toByte()) // set FIN and opcode
            // A payload of exactly 0xffff bytes lands here, because the branch above uses <.
            header.put(127.toByte())
            header.putLong(payloadSize)
        }

        // write header
        var returned = wrapMultiplateformBuffer(header.array())
        // write content
        returned = returned.plus(binaryContent)
        return returned
    }

    override fun clone(): Message {
        val obj = WSMessage(opcode)
        obj.binaryContent = binaryContent.clone()
        return obj
    }
}

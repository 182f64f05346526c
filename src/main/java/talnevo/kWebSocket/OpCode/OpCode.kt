package talnevo.kWebSocket.OpCode

/**
 * The opcodes of a WebSocket frame (RFC 6455, 5.2).
 */
enum class OpCode(val code: Int) {
    /**
     * Every other 4-bit value is reserved, and getOpcode throws for it.
     */
    CONTINUATION(0x0),
    TEXT(0x1),
    BINARY(0x2),
    CONNECTION_CLOSED(0x8),
    PING(0x9),
    PONG(0xA)
}

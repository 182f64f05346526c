package talnevo.kWebSocket.OpCode.Utils

import talnevo.kWebSocket.OpCode.OpCode

/**
 * The OpCode of a frame, read from the low 4 bits of its first byte.
 * @param b the first byte of the frame
 * @throws NoSuchElementException for a reserved opcode
 */
fun getOpcode(b: Byte): OpCode {
    // Only the low 4 bits: first byte 0x81 gives 1, TEXT, with the FIN bit dropped.
    val code = b.toInt() and 0x0F
    return OpCode.values().first { it.code == code }
}

/**
 * The 4 bits value of an OpCode.
 * @param op
 */
fun getBinaryOpCode(op: OpCode): Int = op.code

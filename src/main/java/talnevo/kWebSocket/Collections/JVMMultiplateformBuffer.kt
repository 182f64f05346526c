/*
 * Implements MultiplateformBuffer over one java.nio.ByteBuffer. The cursor members read or write
 * through relative gets and puts, which advance its position. Indexed access, copies and
 * concatenation instead use absolute indexes or a copy of the full capacity.
 */
package talnevo.kWebSocket.Collections

import java.nio.ByteBuffer

/**
 * MultiplateformBuffer backed by one java.nio.ByteBuffer, whose position is the cursor.
 */
class JVMMultiplateformBuffer(private var buffer: ByteBuffer) : MultiplateformBuffer {

    /**
     * The backing buffer, to set its byte order for instance.
     */
    fun nativeBuffer(): ByteBuffer = buffer

    override val byte: Byte
        get() = buffer.get()

    /**
     * Two cursor reads, high byte first, each masked to 0..255; for example, bytes 0x01 then 0xFF
     * give 511.
     */
    override val uShort: Int
        get() = ((byte.toInt() and 0xFF) shl 8) or (byte.toInt() and 0xFF)

    override val long: Long
        get() {
            var value = 0L
            for (i in 0 until 8)
                // Shifts in eight bytes, high first; the mask stops sign extension, so 0xFF adds
                // 255 rather than -1.
                value = (value shl 8) or (byte.toLong() and 0xFF)
            return value
        }

    override fun size(): Long = buffer.capacity().toLong()

    override fun get(index: Int): Byte = buffer.get(index)

    override fun setCursor(index: Int) {
        buffer.position(index)
    }

    override fun getShort(): Short = buffer.getShort()

    override fun putShort(s: Short) {
        buffer.putShort(s)
    }

    override fun putInt(i: Int) {
        buffer.putInt(i)
    }

    override fun plus(other: MultiplateformBuffer): MultiplateformBuffer =
            wrapMultiplateformBuffer(toArray() + other.toArray())

    override fun clone(): MultiplateformBuffer = wrapMultiplateformBuffer(toArray())

    override fun split(): List<MultiplateformBuffer> = listOf(this)

    override fun toArray(): ByteArray = buffer.array().copyOfRange(buffer.arrayOffset(), buffer.arrayOffset() + buffer.capacity())

    override fun copyOfRange(from: Int, to: Int): MultiplateformBuffer =
            wrapMultiplateformBuffer(toArray().copyOfRange(from, to))

    override fun removeOfRange(from: Long, to: Long) {
        val content = toArray()
        // Swaps in a newly wrapped array, so the cursor returns to 0 and the byte order returns to
        // big-endian, whatever was set through nativeBuffer.
        buffer = ByteBuffer.wrap(content.copyOfRange(0, from.toInt()) + content.copyOfRange(to.toInt(), content.size))
    }
}

package talnevo.kWebSocket.Collections

/**
 * A buffer of bytes with a cursor, the way kWebSocket reads and writes
 * its frames whatever the platform.
 * Reads and writes at the cursor move it on; the other members ignore it.
 * @see JVMMultiplateformBuffer
 */
interface MultiplateformBuffer {
    /**
     * Byte at the cursor.
     */
    val byte: Byte

    /**
     * Unsigned 16 bits big-endian value at the cursor.
     */
    val uShort: Int

    /**
     * 64 bits big-endian value at the cursor.
     */
    val long: Long

    /**
     * Length of the whole content; the cursor does not change it.
     */
    fun size(): Long

    /**
     * Byte at an absolute index; the cursor is untouched.
     */
    operator fun get(index: Int): Byte

    fun setCursor(index: Int)

    /**
     * 16 bits value at the cursor, in the buffer's byte order.
     */
    fun getShort(): Short

    /**
     * Writes a 16 bits value at the cursor, in the buffer's byte order.
     * @param s
     */
    fun putShort(s: Short)

    /**
     * Writes a 32 bits value at the cursor, in the buffer's byte order.
     * @param i
     */
    fun putInt(i: Int)

    /**
     * A new buffer holding this whole content then the other's whole content.
     * @param other
     */
    operator fun plus(other: MultiplateformBuffer): MultiplateformBuffer

    /**
     * An independent copy of the content, cursor at 0.
     */
    fun clone(): MultiplateformBuffer

    /**
     * The content as contiguous parts.
     */
    fun split(): List<MultiplateformBuffer>

    /**
     * A copy of the whole content; the cursor is unchanged.
     */
    fun toArray(): ByteArray

    /**
     * A new buffer of the bytes from from (inclusive) to to (exclusive), cursor at 0.
     */
    fun copyOfRange(from: Int, to: Int): MultiplateformBuffer

    /**
     * Drops the bytes from index from (inclusive) to index to (exclusive);
     * the cursor goes back to 0.
     */
    fun removeOfRange(from: Long, to: Long)
}

/**
 * A new buffer of size zeros, cursor at 0.
 * @param size
 */
fun allocMultiplateformBuffer(size: Int): MultiplateformBuffer =
        JVMMultiplateformBuffer(java.nio.ByteBuffer.allocate(size))

/**
 * A new buffer holding bytes, cursor at 0.
 * @param bytes
 */
fun wrapMultiplateformBuffer(bytes: ByteArray): MultiplateformBuffer =
        JVMMultiplateformBuffer(java.nio.ByteBuffer.wrap(bytes))

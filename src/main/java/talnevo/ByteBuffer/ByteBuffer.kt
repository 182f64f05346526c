package talnevo.ByteBuffer

/**
 * A fixed size big-endian buffer of bytes: the JVM's own.
 */
typealias ByteBuffer = java.nio.ByteBuffer

/**
 * A new ByteBuffer of size bytes.
 * @param size
 */
fun ByteBuffer(size: Int): ByteBuffer = java.nio.ByteBuffer.allocate(size)

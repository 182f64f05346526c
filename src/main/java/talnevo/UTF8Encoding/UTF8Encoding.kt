package talnevo.UTF8Encoding

/**
 * The UTF-8 bytes of a String.
 * @param s
 */
fun encode(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

/**
 * The String of UTF-8 bytes. It never throws: an invalid byte sequence
 * is replaced by the replacement character.
 * @param b
 */
fun decode(b: ByteArray): String = String(b, Charsets.UTF_8)

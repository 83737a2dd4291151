/*
 * Reads bytes forward from a cursor; reading past the end throws, so callers check bytesLeft
 * first.
 */
package mediautil

/** Reads [data] from [position] on. */
class ParsableBytes(val data: ByteArray, var position: Int = 0) {

    fun bytesLeft(): Int = data.size - position

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xFF

    fun readBytes(length: Int): ByteArray = data.copyOfRange(position, position + length).also { position += length }
}

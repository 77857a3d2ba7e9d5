/*
 * Reads single bytes, little-endian 32-bit integers and UTF-8 strings from a buffered stream
 * through one reused buffer. It throws IOException when a read returns fewer bytes than requested.
 * Each method reads from the stream passed to it, not from the stream property.
 */
package app.storage

import java.io.BufferedInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

internal class PhoneStreamReader(
    val phone: String,
    val stream: BufferedInputStream
) {

    /**
     * Every read shares this buffer, so a readString length above 200 makes read throw
     * IndexOutOfBoundsException.
     */
    private val buffer = ByteArray(200)

    fun readByte(stream: BufferedInputStream): Byte {
        if (stream.read(buffer, 0, 1) != 1) {
            throw IOException("Unexpected end of file")
        }

        return buffer[0]
    }

    /**
     * Bytes 01 00 00 00 give 1, and bytes 00 01 00 00 give 256. Masking with 0xff stops a negative
     * byte from sign-extending into the higher bits.
     */
    fun readInt(stream: BufferedInputStream): Int {
        if (stream.read(buffer, 0, 4) != 4) {
            throw IOException("Unexpected end of file")
        }

        // Little-endian 32-bit value
        return ((buffer[3].toInt() and 0xff) shl 24) or (buffer[0].toInt() and 0xff) or
                ((buffer[1].toInt() and 0xff) shl 8) or ((buffer[2].toInt() and 0xff) shl 16)
    }

    fun readString(stream: BufferedInputStream?, length: Int): String {
        if (stream == null) {
            throw IOException("BufferedInputStream is null")
        }

        if (stream.read(buffer, 0, length) != length) {
            throw IOException("Unexpected end of file")
        }

        // Bytes are decoded as UTF-8, so length counts bytes, not characters.
        return String(buffer, 0, length, StandardCharsets.UTF_8)
    }

}

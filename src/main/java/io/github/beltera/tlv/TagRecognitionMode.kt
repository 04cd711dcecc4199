package io.github.beltera.tlv

import java.io.ByteArrayOutputStream

/**
 * Decides, after each tag byte, whether the tag goes on; all holds the tag bytes read so far,
 * current included.
 */
interface TagRecognitionMode {
    fun keepReading(current: Byte, all: ByteArrayOutputStream): Boolean
}

package io.github.beltera.tlv

import java.io.ByteArrayOutputStream

/**
 * ISO 7816 / BER rules: a first byte with its low five bits all set announces more bytes, and a
 * following byte with bit 8 set is followed by one more.
 */
object CompliantTagMode : TagRecognitionMode {
    override fun keepReading(current: Byte, all: ByteArrayOutputStream): Boolean =
        if (all.size() == 1) current.toInt() and 0x1F == 0x1F
        else current.toInt() and 0x80 == 0x80
}

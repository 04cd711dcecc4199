package io.github.beltera.tlv

import java.io.ByteArrayOutputStream

/**
 * Override compliant tag rules on some known tags.
 */
class QuirkListTagMode(val nonStandard: Set<String>) : TagRecognitionMode {

    /**
     * Tag reading stops early once the bytes read so far match an entry in nonStandard.
     */
    override fun keepReading(current: Byte, all: ByteArrayOutputStream): Boolean {
        return CompliantTagMode.keepReading(current, all) && !nonStandard.contains(all.toByteArray().toHexString())
    }
}

package com.ixvaza.reader.model.swipePinDecider

/**
 * Reads the last digit of a magnetic stripe's service code (ISO/IEC 7813): 0, 3 and 5 ask for a
 * PIN, 6 and 7 ask for one when a PIN pad is present (the reader has one). Other digits, or no
 * service code, need no PIN.
 */
class ServiceCodePinDecider {
    fun lastServiceCodeDigitDecider(lastDigit: Char?): Boolean = lastDigit in PIN_DIGITS

    private companion object {
        val PIN_DIGITS = setOf('0', '3', '5', '6', '7')
    }
}

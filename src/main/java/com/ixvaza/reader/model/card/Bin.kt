/*
 * Wraps a card BIN string that must be 1 to 8 digits long and rejects anything else at
 * construction with a RuntimeException.
 */
package com.ixvaza.reader.model.card

data class Bin(val aBin: String) {

    init {
        if (!isValidBin(aBin)) {
            throw RuntimeException(INVALID_BIN_MESSAGE)
        }
    }

    private fun isValidBin(bin: String) =
        bin.length in 1..8 && bin.all { it.isDigit() }

    /**
     * Tests whether this BIN begins with the other one; for example, 45671234 starts with 4567.
     */
    fun startsWith(anotherBin: Bin): Boolean = aBin.startsWith(anotherBin.aBin)

    companion object {
        const val INVALID_BIN_MESSAGE = "BIN must be between 1 and 8 digits"
    }
}

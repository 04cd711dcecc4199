/*
 * Checks TlvHelper.getTlvs against hand-built BER-TLV hex. One case is a template that mixes two-
 * and three-byte tags, a nested constructed element and a long-form length. The other is an
 * element whose length runs past the data.
 */
package io.github.beltera

import com.ixvaza.cps.others.tlv.TlvHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BerTlvParsingTest {

    @Test
    fun parsesConstructedTemplateWithNestedAndMultiByteTags() {
        val amount = "9F0206000000001000"                 // 2-byte tag
        val nested = "A50C" + "500456495341" + "DF810102ABCD" // constructed, with a 3-byte tag
        val long = "C28180" + "AB".repeat(128)            // long-form length
        // 0x9A = 154 bytes: 9 for the amount, 14 for the nested A5 and 131 for C2 (tag, 81 80,
        // then 128 value bytes).
        val template = "70819A$amount$nested$long"

        // The 00 between the template and 8A is expected to yield no element, so parsing goes on
        // to the second element.
        val tlvs = TlvHelper.getTlvs("${template}00" + "8A023030")

        assertEquals(listOf("70", "8a"), tlvs.map { it.hexTag })
        val kids = tlvs[0].kids
        assertEquals(listOf("9f02", "a5", "c2"), kids.map { it.hexTag })
        assertEquals("000000001000", kids[0].valueHex)
        assertEquals(listOf("50", "df8101"), kids[1].kids.map { it.hexTag })
        assertEquals("ABCD", kids[1].kids[1].valueHex)
        assertEquals(128, kids[2].length)
        // 81 80 is the long form: 81 says one length byte follows and 80 gives 128, so the length
        // field takes two bytes.
        assertEquals(2, kids[2].rawEncodedLengthBytes)
        assertEquals(template, tlvs[0].hexTlv)
        assertEquals("3030", tlvs[1].valueHex)
    }

    @Test
    fun rejectsLengthPastTheData() {
        // Length 05 asks for five value bytes, but only AA BB follow.
        assertThrows(IllegalArgumentException::class.java) { TlvHelper.getTlvs("9F0205AABB") }
    }
}

/*
 * Checks two values derived at construction: a ServerTlvResponse's response type comes from its
 * second argument, the response TLV, and an EncryptedData's type depends on whether a second
 * argument is passed.
 */
package com.ixvaza.cps.model

import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse.ResponseType
import org.junit.Assert.assertEquals
import org.junit.Test

class OnlineResultRulesTest {

    @Test
    fun responseTypeFollowsTheAuthorisationResponseCode() {
        assertEquals(ResponseType.Success, ServerTlvResponse("", "8A023030").responseType)
        assertEquals(ResponseType.Declined, ServerTlvResponse("", "8A023035").responseType)
        assertEquals(ResponseType.UnableToGoOnline, ServerTlvResponse("", "8A025A33").responseType)
    }

    @Test
    fun encryptionTypeFollowsWhatComesWithTheData() {
        // With a second argument the type is DUKPT; with the data alone it is FIXED_KEY.
        assertEquals(EncryptedData.Type.DUKPT, EncryptedData("AB", "FFFF").type)
        assertEquals(EncryptedData.Type.FIXED_KEY, EncryptedData("AB").type)
    }
}

/*
 * Maps each end-user interface value to a fixed upper-case string primitive that the gateway body
 * carries.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.gateway.GwEndUserInterface
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GwEndUserInterfaceJsonAdapter: JsonSerializer<GwEndUserInterface>{
    /**
     * The when compares src against each listed value. Any value not matched, including a null
     * src, falls through to an empty string primitive. The key is therefore still written with an
     * empty value rather than left out.
     */
    override fun serialize(
        src: GwEndUserInterface?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = when(src) {
        GwEndUserInterface.Pos -> JsonPrimitive("POS")
        GwEndUserInterface.MPos -> JsonPrimitive("MPOS")
        GwEndUserInterface.WirelessPos -> JsonPrimitive("WIRELESS_POS")
        GwEndUserInterface.TicketMachine -> JsonPrimitive("TICKET_MACHINE")
        GwEndUserInterface.CallCenterOperator -> JsonPrimitive("CALL_CENTER_OPERATOR")
        GwEndUserInterface.Web -> JsonPrimitive("WEB")
        GwEndUserInterface.SmartPos -> JsonPrimitive("SMARTPOS")
        else -> JsonPrimitive("")
    }
}

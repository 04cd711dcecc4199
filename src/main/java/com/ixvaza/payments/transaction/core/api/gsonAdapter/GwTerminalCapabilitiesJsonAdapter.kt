/*
 * Turns GwTerminalCapabilities into a JsonObject with top-level card-capture and PIN-length values
 * and three nested sections for authentication, output and reading. Each section is built by its
 * own private helper, which returns null when the section is absent. That result is handed to
 * addOptional, while scalar flags go through addOptionalProperty.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.payments.transaction.model.gateway.GwTerminalCapabilities
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class GwTerminalCapabilitiesJsonAdapter() : JsonSerializer<GwTerminalCapabilities> {

    override fun serialize(
        src: GwTerminalCapabilities?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null src yields an empty JSON object rather than JsonNull or an exception.
        return JsonObject().apply {
            src?.let {
                // JSON names differ from the model's: authentication becomes
                // "authenticationCapability", outputCapabilities becomes "outputCapability" and
                // readingCapabilities becomes "readingCapability".
                addOptional("authenticationCapability", authenticationToJson(src.authentication))
                addOptionalProperty("cardCaptureCapable", src.cardCaptureCapable)
                addOptionalProperty("maxPinLength", src.maxPinLength)
                addOptional("outputCapability", outputToJson(src.outputCapabilities))
                addOptional("readingCapability", readingToJson(src.readingCapabilities))
            }
        }
    }

    /**
     * Returns null for a null section, otherwise an object with the three authentication flags,
     * each passed through addOptionalProperty.
     */
    private fun authenticationToJson(authentication: GwTerminalCapabilities.Authentication?): JsonElement? {
        return authentication?.let {
            JsonObject().apply {
                addOptionalProperty("otherAuthenticationCapable", authentication.otherAuthenticationCapable)
                addOptionalProperty("pinEntryCapable", authentication.pinEntryCapable)
                addOptionalProperty("signatureAnalysisCapable", authentication.signatureAnalysisCapable)
            }
        }
    }

    /**
     * Same pattern as authenticationToJson, applied to the display and print flags.
     */
    private fun outputToJson(output: GwTerminalCapabilities.Output?): JsonElement? {
        return output?.let {
            JsonObject().apply {
                addOptionalProperty("displayCapable", output.displayCapable)
                addOptionalProperty("printCapable", output.printCapable)
            }
        }
    }

    /**
     * Same pattern for the six card-reading flags, keeping the model's property names as JSON
     * keys.
     */
    private fun readingToJson(reading: GwTerminalCapabilities.Reading?): JsonElement? {
        return reading?.let {
            JsonObject().apply {
                addOptionalProperty("chipCapable", reading.chipCapable)
                addOptionalProperty("contactlessChipCapable", reading.contactlessChipCapable)
                addOptionalProperty("contactlessMagneticStripeCapable", reading.contactlessMagneticStripeCapable)
                addOptionalProperty("keyedCapable", reading.keyedCapable)
                addOptionalProperty("ocrCapable", reading.ocrCapable)
                addOptionalProperty("swipeCapable", reading.swipeCapable)
            }
        }
    }

}

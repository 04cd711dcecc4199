/*
 * Describes a card reader the SDK can connect to: its identifier, name, connection strength,
 * hardware type and configuration.
 */
package com.galvevik.payments.transaction.model.reader

import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration

interface SDKDevice {
    val id: SDKDeviceId
    val name: String
    val strength: SDKDeviceConnectionStrength
    val type: SDKDeviceType
    val configuration: SDKDeviceConfiguration
}

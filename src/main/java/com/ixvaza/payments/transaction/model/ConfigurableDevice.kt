/*
 * Pairs a reader device with a reader configuration in one value.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.reader.model.configuration.ReaderConfiguration

data class ConfigurableDevice(val device: Device, val configuration: ReaderConfiguration)

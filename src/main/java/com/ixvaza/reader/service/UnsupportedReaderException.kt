/*
 * Unchecked error whose message names the device type that could not become a reader.
 */
package com.ixvaza.reader.service

import com.ixvaza.cps.model.model.reader.DeviceType

class UnsupportedReaderException(deviceType: DeviceType) : RuntimeException("$deviceType not supported")

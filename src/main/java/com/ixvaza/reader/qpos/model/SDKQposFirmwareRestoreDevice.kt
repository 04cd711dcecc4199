/*
 * SDK-side counterpart of the firmware-restore device: it delegates SDKDevice members to
 * sdkDevice, except configuration, and carries the ReaderInfo that the mapper later reattaches.
 */
package com.ixvaza.reader.qpos.model

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration

internal data class SDKQposFirmwareRestoreDevice(
    internal val sdkDevice: SDKDevice,
    internal val readerInfo: ReaderInfo,
    override val configuration: SDKDeviceConfiguration = SDKDeviceConfiguration.Builder().build()
) : SDKDevice by sdkDevice

/*
 * Wraps a DeviceId as an SDKDeviceId, with equality following the wrapped id.
 */
package com.galvevik.payments.transaction.mapper.modelPrivate

import com.ixvaza.cps.model.model.reader.DeviceId
import com.galvevik.payments.transaction.model.reader.SDKDeviceId

data class SDKNormalDeviceId(val id: DeviceId) : SDKDeviceId

/*
 * Wraps a DeviceConnectionStrength so that SDK strengths are ordered by the underlying strength.
 */
package com.galvevik.payments.transaction.mapper.modelPrivate

import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.galvevik.payments.transaction.model.reader.SDKDeviceConnectionStrength

data class SDKNormalDeviceConnectionStrength(val strength: DeviceConnectionStrength) :
    SDKDeviceConnectionStrength {

    /**
     * Comparing with any other SDKDeviceConnectionStrength implementation throws
     * IllegalArgumentException, so sorting a mixed list fails.
     */
    override fun compareTo(other: SDKDeviceConnectionStrength): Int = when (other) {
        is SDKNormalDeviceConnectionStrength -> this.strength.compareTo(other.strength)
        else -> {
            throw IllegalArgumentException()
        }
    }
}

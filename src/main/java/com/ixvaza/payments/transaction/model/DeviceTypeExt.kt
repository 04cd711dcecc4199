/*
 * Maps each device type to a reader model, one to one.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.ReaderModel

fun DeviceType.asReaderModel(): ReaderModel {
    // The when has no else branch, so a new DeviceType case does not compile until it is mapped
    // here; Unknown maps to NotSet.
    return when (this) {
        DeviceType.Qpos -> ReaderModel.DspreadQposBt
        DeviceType.AlbeLor -> ReaderModel.DspreadAlbeLor
        DeviceType.SmartPos -> ReaderModel.UrovoSmartPos
        DeviceType.TapOnPhone -> ReaderModel.Phone
        DeviceType.Unknown -> ReaderModel.NotSet
    }
}

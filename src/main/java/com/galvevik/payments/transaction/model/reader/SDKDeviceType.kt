/*
 * Reader hardware families a device can report, with an Unknown value.
 */
package com.galvevik.payments.transaction.model.reader

enum class SDKDeviceType {
    Unknown,
    Qpos,
    AlbeLor,
    SmartPos,
}

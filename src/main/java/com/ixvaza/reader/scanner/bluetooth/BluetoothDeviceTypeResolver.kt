/*
 * Maps a Bluetooth device to a reader type by the prefix of its name, falling back to Unknown when
 * neither prefix matches.
 */
package com.ixvaza.reader.scanner.bluetooth

import android.bluetooth.BluetoothDevice

import com.ixvaza.cps.model.model.reader.DeviceType

internal object BluetoothDeviceTypeResolver {
    fun getType(device: BluetoothDevice): DeviceType {
        val name = device.name
        return when {
            name.startsWith("MPOS") -> DeviceType.Qpos
            name.startsWith("SR") -> DeviceType.AlbeLor
            else -> DeviceType.Unknown
        }
    }
}

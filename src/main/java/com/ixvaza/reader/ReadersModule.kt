/*
 * Builds the Koin module that wires reader support: a SwipePinDecider, a shared ReadersService, a
 * Bluetooth service and scanner, and a permission checker. The decider defaults to
 * SwipePinDeciderLastServiceCodeDigit unless one is passed in. Singles are created once per
 * container, factories on every lookup.
 */
package com.ixvaza.reader

import android.content.pm.PackageManager
import android.os.Build
import com.ixvaza.cps.utils.permissions.ContextPermissionChecker
import com.ixvaza.cps.utils.permissions.PermissionChecker
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.model.swipePinDecider.SwipePinDeciderLastServiceCodeDigit
import com.ixvaza.reader.reader.SwipePinDecider
import com.ixvaza.reader.scanner.bluetooth.scanner.AndroidBluetoothService
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothScanner
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothService
import com.ixvaza.reader.scanner.bluetooth.scanner.LowEnergyBluetoothScanner
import com.ixvaza.reader.scanner.bluetooth.scanner.NormalBluetoothScanner
import com.ixvaza.reader.service.ReadersService
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

object ReadersModule {

    fun module(swipePinDecider: SwipePinDecider = SwipePinDeciderLastServiceCodeDigit()): Module = module {

        // Returns the same captured instance on each lookup, so it behaves like a single.
        factory<SwipePinDecider> { swipePinDecider }

        single<ReadersService> {
            // Every ReaderInstaller registered in the container gets the builder before build
            // runs. Because the service is a single, installers registered after its first lookup
            // are never applied.
            ReadersService.Builder().also { service ->
                getAll<ReaderInstaller>().forEach {
                    it.install(service)
                }
            }.build(get(), get())
        }

        single<BluetoothService> {
            AndroidBluetoothService()
        }

        single<BluetoothScanner> {
            // The low-energy scanner is chosen only on API 21 or later with the BLE feature
            // present. Otherwise the classic scanner is used, and it also takes the context.
            val hasBluetooth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                androidContext().packageManager
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            if (hasBluetooth) {
                LowEnergyBluetoothScanner(get(), get())
            } else {
                NormalBluetoothScanner(androidContext(), get(), get())
            }
        }

        factory<PermissionChecker> { ContextPermissionChecker(androidContext()) }
    }
}

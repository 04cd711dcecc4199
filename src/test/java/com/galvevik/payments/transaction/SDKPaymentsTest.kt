/*
 * Robolectric tests of the SDKPayments lifecycle and of the SDK's scan and sale entry points. init
 * builds a configuration whose only reader family is mposScanModule, a Bluetooth scan filtered to
 * MPOS-prefixed names with a hardware factory that builds nothing. release runs after every test
 * so each starts uninitialised, and idle() runs what is queued on the main looper, so each step is
 * followed by idle before its results are checked.
 */
package com.galvevik.payments.transaction

import android.os.Looper
import com.galvevik.payments.transaction.SdkFixtures.bluetoothOn
import com.galvevik.payments.transaction.SdkFixtures.osFinds
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.configuration.SDKReaderInstaller
import com.galvevik.payments.transaction.mapper.asSdkDevice
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.exception.SDKAlreadyInitializedException
import com.galvevik.payments.transaction.model.exception.SDKCannotAbortException
import com.galvevik.payments.transaction.model.exception.SDKInitializationException
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKDeviceType
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.payments.transaction.model.exception.TransactionAbortedException
import com.ixvaza.reader.hardware.HardwareReaderFactory
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerServiceFactory
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefixFactory
import com.ixvaza.reader.service.ReadersService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.module.Module
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SDKPaymentsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A reader family registered the way the real ones are: a Bluetooth scanner for "MPOS" names (no hardware here). */
    private val mposScanModule = module {
        // A factory, so each lookup of ReaderInstaller builds a new installer with its own scanner
        // service, taken from the BluetoothScannerServiceFactory the SDK's container provides.
        factory<ReaderInstaller> {
            val scanner = get<BluetoothScannerServiceFactory>().createBluetoothScannerService(
                BluetoothDeviceFilterPrefixFactory().createBluetoothDeviceFilterPrefix("MPOS")
            )
            object : ReaderInstaller {
                override fun install(builder: ReadersService.Builder) {
                    builder.addReader(object : HardwareReaderFactory {
                        // Reports that it can build a reader for no device; createHardwareReader
                        // throws if it is ever called.
                        override fun canCreateHardwareReader(device: Device) = false
                        override fun createHardwareReader(device: Device) = error("no hardware")
                    }, scanner)
                }
            }
        }
    }
    /**
     * Adds mposScanModule to the module list the SDK hands in; uninstall has nothing to undo.
     */
    private val mposScanInstaller = SDKReaderInstaller(object : ReaderModuleInstaller {
        override fun install(moduleList: MutableList<Module>) {
            moduleList.add(mposScanModule)
        }

        override fun uninstall() = Unit
    })

    /**
     * The configuration gets the test application, a loopback base URL and the one installer.
     */
    private fun init() = SDKPayments.init(
        SDKPaymentsConfiguration.Builder().build(app, "http://127.0.0.1/", setOf(mposScanInstaller))
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs after every test, including factoryNeedsInit, which has already released once.
     */
    @After
    fun release() = SDKPayments.release()

    @Test
    fun initTwiceThrows() {
        init()
        assertThrows(SDKAlreadyInitializedException::class.java) { init() }
    }

    @Test
    fun factoryNeedsInit() {
        assertThrows(SDKInitializationException::class.java) { SDKDeviceScanServiceFactory.create() }
        init()
        SDKDeviceScanServiceFactory.create()
        SDKPayments.release()
        assertThrows(SDKInitializationException::class.java) { SDKDeviceScanServiceFactory.create() }
    }

    @Test
    fun saleAsksForDeviceAndAbortEndsIt() {
        init()
        // Creating the transaction queues its first state; after idle exactly one state exists,
        // DeviceRequired.
        val sale = SdkTransaction()
        idle()
        val deviceRequired = sale.states.single() as SDKTransactionState.DeviceRequired

        // Aborting before any device is given ends the sale; the held DeviceRequired then refuses
        // a device, and the ended sale refuses another abort.
        sale.intent.abort()
        // A Qpos device with a made-up address and signal strength -50 is enough, since the sale
        // is already aborted.
        val device = NormalDevice(DeviceId("00:11:22:33:44:55"), "MPOS-1", DeviceType.Qpos, DeviceConnectionStrength(-50))
        assertThrows(TransactionAbortedException::class.java) { deviceRequired.provideDevice(device.asSdkDevice()) }
        assertThrows(SDKCannotAbortException::class.java) { sale.intent.abort() }
    }

    @Test
    fun scanServiceReportsFoundReader() {
        bluetoothOn()
        init()
        val lists = mutableListOf<List<SDKDevice>>()
        var finished = false
        val service = SDKDeviceScanServiceFactory.create()
        service.scan(object : SDKScannerResultListener {
            override fun onDeviceListUpdated(scannedDevices: List<SDKDevice>) {
                lists.add(scannedDevices)
            }

            override fun onScanFinish() {
                finished = true
            }

            override fun onError(errorType: SDKScannerResultListener.ErrorType, message: String?) = Unit
        }, 60_000)
        // Lets the scan start before the fixture reports a device.
        idle()

        // The name starts with MPOS, the prefix given to the module's filter.
        osFinds("00:11:22:33:44:55", "MPOS-0042")
        idle()
        // The last list delivered must hold only this reader, mapped to SDKDeviceType.Qpos.
        val reader = lists.last().single()
        assertEquals("MPOS-0042", reader.name)
        assertEquals(SDKDeviceType.Qpos, reader.type)

        service.stopScanning()
        idle()
        assertTrue(finished)
    }
}

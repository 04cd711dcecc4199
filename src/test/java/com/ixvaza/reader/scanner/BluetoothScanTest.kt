/*
 * Tests the Bluetooth reader scan built from the real scanner classes under Robolectric, with the
 * adapter, permissions and location set through shadows and found devices faked by ACTION_FOUND
 * broadcasts. Every ScannerResult the service publishes is collected in results and each test
 * checks the last one. The scan uses an MPOS name prefix filter, so only devices named with that
 * prefix should be listed.
 */
package com.ixvaza.reader.scanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.utils.permissions.ContextPermissionChecker
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerServiceFactory
import com.ixvaza.reader.scanner.bluetooth.scanner.AndroidBluetoothService
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefixFactory
import com.ixvaza.reader.scanner.bluetooth.scanner.NormalBluetoothScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothScanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Observed forever, so it keeps every result published during the test.
     */
    private val results = mutableListOf<ScannerResult<ScanData>>()

    /** The scanner service as the Qpos installer makes it: classic discovery, "MPOS" name filter. */
    private fun startScan(): ReaderScannerService {
        // A logger that discards every message.
        val logContextFactory = LogContextFactory(object : Logger {
            override fun hasMessageLengthLimit() = false
            override fun log(level: Int, title: String, message: String) = Unit
        })
        val scanner = NormalBluetoothScanner(app, AndroidBluetoothService(), logContextFactory)
        val service = BluetoothScannerServiceFactory(app, scanner, ContextPermissionChecker(app), logContextFactory)
            .createBluetoothScannerService(BluetoothDeviceFilterPrefixFactory().createBluetoothDeviceFilterPrefix("MPOS"))
        // Observing before the scan starts means every result from the start onward is collected.
        service.scanResult.observeForever { results.add(it) }
        service.startScanning(60_000)
        // Idling delivers results posted while starting.
        idle()
        return service
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fakes a discovery: names the shadow device, broadcasts ACTION_FOUND with the device and its
     * RSSI as a short, then idles so the receiver runs.
     */
    private fun deviceFound(address: String, name: String, rssi: Short) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi)
        )
        idle()
    }

    @Test
    fun scanPublishesOnlyTheReaderAndStopEndsIt() {
        // Scan and connect permissions, location on and an enabled adapter come first; the second
        // test shows what missing permissions do.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)

        val service = startScan()
        // Starting the service started classic discovery on the adapter.
        assertTrue(adapter.isDiscovering)
        deviceFound("00:11:22:33:44:55", "MPOS-0042", -52)
        // A stronger device whose name lacks the MPOS prefix, which the filter must drop.
        deviceFound("66:77:88:99:AA:BB", "Headset", -40)

        val found = results.last() as ScannerResult.Success
        assertTrue(found.isScanning)
        // single fails unless the headset was filtered out and the reader was listed once.
        val reader = found.list.single()
        assertEquals("00:11:22:33:44:55", (reader.connectionInterface as ConnectionInterface.Bluetooth).mac)
        // The RSSI from the broadcast extra becomes the device's strength.
        assertEquals(-52, reader.strength.rssi)
        // A device that passes the MPOS filter is typed as Qpos.
        assertEquals(DeviceType.Qpos, reader.type)

        // Stopping publishes a last result with isScanning false that still lists the devices
        // found.
        service.stopScanning()
        idle()
        val stopped = results.last() as ScannerResult.Success
        assertFalse(stopped.isScanning)
        assertEquals(listOf(reader.id), stopped.list.map { it.id })
        // stopScanning also ends discovery on the adapter.
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun scanWithoutPermissionsReportsThem() {
        // Both permissions are reported in one PermissionNotGiven error, in the order listed.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        startScan()

        val error = results.last() as ScannerResult.Error
        assertEquals(
            ScannerResult.ErrorType.PermissionNotGiven(
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            ),
            error.type
        )
        // Without the permissions discovery never starts.
        assertFalse(adapter.isDiscovering)
    }
}

/*
 * Turns callbacks from a Bluetooth scanner into a LiveData stream of scan results. Each filtered
 * callback posts one device into foundDevices, and a chain of MediatorLiveData then keys the
 * devices by address, converts them to ScanData keyed by DeviceId, and publishes a Success list
 * that carries the scanner's current isScanning flag. startScanning checks permissions and
 * location, starts the scanner, and launches a coroutine that stops it once the timeout has
 * passed. Failures are published as Error results rather than thrown to the caller.
 */
package com.ixvaza.reader.scanner.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.ixvaza.cps.utils.permissions.PermissionChecker
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.scanner.ReaderScannerService
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilter
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothScannerService(
    applicationContext: Context,
    scanner: BluetoothScanner,
    filter: BluetoothDeviceFilter,
    permissionChecker: PermissionChecker,
    logContextFactory: LogContextFactory
) : ReaderScannerService, BluetoothScanner.BluetoothScannerListener {

    private val context = applicationContext
    private val scanner = scanner
    private val deviceFilter = filter
    /**
     * Makes concurrent onDeviceFound calls run one at a time; they publish through postValue,
     * which may be called off the main thread.
     */
    private val lock = Any()
    private val permissionChecker: PermissionChecker = permissionChecker

    val logContext: LogContext = logContextFactory.getLogContext(
        "BluetoothScannerService",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /**
     * The timeout coroutine runs here on a Default thread, so stopScanning can run off the main
     * thread and publishes through postValue.
     */
    @SuppressLint("StaticFieldLeak")
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Holds the pending timeout. It is cancelled on every restart and stop so that an older
     * timeout cannot end a newer scan.
     */
    private var scanJob: Job? = null

    /**
     * Entry point of the chain. Because it is fed by postValue, several sightings posted before
     * the main thread runs can collapse into the last one.
     */
    private val foundDevices = MutableLiveData<BluetoothDeviceWithRssi>()

    /**
     * Keyed by MAC address, so a repeat sighting replaces the earlier entry and its RSSI.
     */
    private val devicesByAddress = MediatorLiveData<MutableMap<String, BluetoothDeviceWithRssi>>()
    private val devicesById = MediatorLiveData<Map<DeviceId, ScanData>>()

    private val bluetoothScanResult = MediatorLiveData<ScannerResult<ScanData>>().apply {
        value = ScannerResult.Idle()
    }

    /**
     * Each emission is copied, so an observer gets a new result object and a new list.
     */
    override val scanResult: LiveData<ScannerResult<ScanData>> =
        Transformations.map(bluetoothScanResult) { result ->
            result.copyResult()
        }

    /**
     * Wires foundDevices to devicesByAddress, devicesByAddress to devicesById, and devicesById to
     * bluetoothScanResult; every change flows down this order.
     */
    init {
        devicesByAddress.addSource(foundDevices) { device -> putDevice(device) }
        devicesById.addSource(devicesByAddress) {
            publishScanData(it)
        }
        bluetoothScanResult.addSource(devicesById) { map ->
            publishResult(map)
        }
    }

    fun getBluetoothScanResult(): LiveData<ScannerResult<ScanData>> = bluetoothScanResult

    /**
     * Rebuilds the whole DeviceId map from scratch on every change. For example, two sightings of
     * the same address give a single entry. A non-empty input sets hasFoundDevices.
     */
    private fun publishScanData(map: MutableMap<String, BluetoothDeviceWithRssi>) {
        val output = HashMap<DeviceId, ScanData>()

        map.values
            .forEach { deviceWithRssi ->
                toScanData(deviceWithRssi).also {
                    hasFoundDevices = true
                    output[it.id] = it
                }
            }

        devicesById.value = output
    }

    /**
     * Reset after a successful start; stopScanning reads it to choose between an empty result and
     * republishing the devices.
     */
    private var hasFoundDevices = false

    private fun ScannerResult<ScanData>.copyResult(): ScannerResult<ScanData> {
        return when (this) {
            is ScannerResult.Success -> ScannerResult.Success(
                list.map { it },
                isScanning
            )

            is ScannerResult.Error -> ScannerResult.Error(type, message)
            is ScannerResult.Idle -> ScannerResult.Idle()
        }
    }

    private fun toScanData(device: BluetoothDeviceWithRssi) = ScanData(
        toNormalDevice(device),
        ConnectionInterface.Bluetooth(device.device.address)
    )

    /**
     * Cancels any earlier timeout before restarting. If the start fails, an Error is posted and
     * the method returns early, so no timeout is scheduled and hasFoundDevices is left unchanged.
     */
    private fun startScan(timeout: Long) {
        logContext.log("Device Scan started")
        scanJob?.cancel()

        try {
            startBluetoothScan()

            // Stops the scan once the timeout has elapsed
            scanJob = coroutineScope.launch {
                delay(timeout)
                // Cleared before stopScanning so that its cancel call does not target the
                // coroutine that is running it.
                scanJob = null

                stopScanning()
            }
        } catch (e: BluetoothScannerException.LocationIsOff) {
            bluetoothScanResult.postValue(
                ScannerResult.Error(
                    type = ScannerResult.ErrorType.LocationIsOff,
                    message = "Location must be turned ON"
                )
            )
            return
        } catch (e: BluetoothScannerException.BluetoothIsOff) {
            logContext.log("Bluetooth feature is turned off")
            bluetoothScanResult.postValue(
                ScannerResult.Error(
                    type = ScannerResult.ErrorType.BluetoothIsOff,
                    message = "Bluetooth must be turned ON"
                )
            )
            return
        }

        hasFoundDevices = false
    }

    private fun putDevice(device: BluetoothDeviceWithRssi) {
        // After a start this finds the empty map that startBluetoothScan installed; the fallback
        // covers a sighting that arrives with no map yet.
        val deviceMap = devicesByAddress.value ?: HashMap()

        deviceMap[device.device.address] = device
        devicesByAddress.value = deviceMap
    }

    private fun hasPermissions(): Boolean {
        // Every listed permission must be granted: two on API 31 and above, three below that.
        return requiredPermissions.all(permissionChecker::hasPermission)
    }

    @SuppressLint("MissingPermission")
    private fun toNormalDevice(bluetoothDeviceWithRssi: BluetoothDeviceWithRssi): NormalDevice {
        // Reading the device name can throw SecurityException. The scan is then stopped, an Error
        // is posted, and the exception is rethrown to publishScanData.
        return try {
            val bluetoothDeviceType = BluetoothDeviceTypeResolver.getType(bluetoothDeviceWithRssi.device)

            NormalDevice(
                DeviceId(bluetoothDeviceWithRssi.device.address),
                bluetoothDeviceWithRssi.device.name,
                bluetoothDeviceType,
                DeviceConnectionStrength(bluetoothDeviceWithRssi.rssi)
            )
        } catch (e: SecurityException) {
            stopBluetoothScan()
            bluetoothScanResult.postValue(
                ScannerResult.Error(
                    type = ScannerResult.ErrorType.PermissionNotGiven(requiredPermissions)
                )
            )
            throw e
        }
    }


    private fun publishResult(map: Map<DeviceId, ScanData>) {
        // isScanning is read at publish time, so results published after a stop report false.
        bluetoothScanResult.value = ScannerResult.Success(
            map.values.toList(),
            scanner.isScanning
        )
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // API 28 and above ask for location as a whole; older versions check only the GPS
        // provider.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun startBluetoothScan() {

        when {
            !isLocationEnabled() -> throw BluetoothScannerException.LocationIsOff()
            else -> {
                scanner.start(this)
                // Starting with an empty map drops the devices from the previous scan. Setting
                // value requires the main thread.
                devicesByAddress.value = HashMap()
            }
        }
    }

    private fun stopBluetoothScan() {
        scanner.stop(this)
    }


    @SuppressLint("MissingPermission")
    override fun onDeviceFound(bluetoothDevice: BluetoothDevice, rssi: Int) {
        synchronized(lock) {
            // Devices rejected by the filter are ignored without any result.
            if (!deviceFilter.isValid(bluetoothDevice)) {
                return
            }

            try {
                logContext.log("Device found: ${bluetoothDevice.address} ${bluetoothDevice.name}")

                foundDevices.postValue(BluetoothDeviceWithRssi(bluetoothDevice, rssi))
            } catch (e: SecurityException) {
                stopBluetoothScan()
                bluetoothScanResult.postValue(
                    ScannerResult.Error(
                        type = ScannerResult.ErrorType.PermissionNotGiven(requiredPermissions)
                    )
                )
            }
        }
    }

    override fun startScanning(timeout: Long) {
        logContext.log("Bluetooth scan started")
        // Scanning is reported as started straight away with an empty list. When permissions are
        // missing, the Error posted below replaces it on a later main-thread pass.
        bluetoothScanResult.value = ScannerResult.Success(emptyList(), true)

        when {
            hasPermissions() -> startScan(timeout)
            else -> {
                bluetoothScanResult.postValue(
                    ScannerResult.Error(
                        type = ScannerResult.ErrorType.PermissionNotGiven(requiredPermissions)
                    )
                )
            }
        }
    }

    override fun stopScanning() {
        logContext.log("Bluetooth scan stopped")
        scanJob?.cancel()
        scanJob = null
        stopBluetoothScan()

        when {
            // Reposting devicesById re-runs publishResult, so the same device list is republished
            // with isScanning now false. With no devices, an empty non-scanning Success is posted
            // instead.
            !hasFoundDevices -> bluetoothScanResult.postValue(ScannerResult.Success(emptyList(), false))
            else -> devicesById.value?.let { devicesById.postValue(it) }
        }
    }

    companion object {
        /**
         * Computed once, when the class loads, from the running SDK level.
         */
        private val requiredPermissions: List<String> = scanPermissions()

        private fun scanPermissions() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            listOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Pairs a device with the signal strength reported by that sighting.
     */
    private data class BluetoothDeviceWithRssi(
        val device: BluetoothDevice,
        val rssi: Int
    ) {
        override fun toString() = "AndroidBluetoothDeviceWithRSSI(device=$device, rssi=$rssi)"
    }
}

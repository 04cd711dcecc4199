package com.ixvaza.reader.scanner

import androidx.lifecycle.LiveData
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.device.ScanData

/**
 * Scans for readers and publishes what it finds on scanResult.
 */
interface ReaderScannerService {
    val scanResult: LiveData<ScannerResult<ScanData>>

    fun startScanning(timeout: Long)

    fun stopScanning()
}

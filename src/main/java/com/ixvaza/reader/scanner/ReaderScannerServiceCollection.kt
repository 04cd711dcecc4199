/*
 * Merges any number of scanner services into one scan result stream by chaining MediatorLiveData
 * objects. Each added scanner wraps the previous combined source and the new scanner's results in
 * a fresh mediator. The public mediator is then re-pointed to that newest link. Start and stop
 * calls go to every added scanner in insertion order.
 */
package com.ixvaza.reader.scanner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.ixvaza.cps.utils.viewModel.addSources
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.device.ScanData

class ReaderScannerServiceCollection : ReaderScannerService {
    /**
     * Head of the chain. It starts as a mediator holding Idle, so the first union has a value to
     * combine with.
     */
    private var currentSource: MediatorLiveData<ScannerResult<ScanData>>
    private val scanners = ArrayList<ReaderScannerService>()
    private val scanResults = MediatorLiveData<ScannerResult<ScanData>>()

    init {
        currentSource = MediatorLiveData()
        currentSource.value = ScannerResult.Idle()
    }

    /**
     * An Error wins, checking A before B. Two Idle results give Idle. Otherwise the lists are
     * concatenated and isScanning is ORed. For example, Idle with Success([y], true) gives
     * Success([y], true).
     */
    private fun unionResults(resultA: ScannerResult<ScanData>, resultB: ScannerResult<ScanData>): ScannerResult<ScanData> {
        return if (resultA is ScannerResult.Error) {
            resultA
        } else if (resultB is ScannerResult.Error){
            resultB
        } else if (resultA is ScannerResult.Idle && resultB is ScannerResult.Idle) {
            ScannerResult.Idle()
        } else {
            val data = ArrayList<ScanData>()
            var isScanning = false
            if (resultA is ScannerResult.Success) {
                data.addAll(resultA.list)
                isScanning = resultA.isScanning
            }
            if (resultB is ScannerResult.Success) {
                data.addAll(resultB.list)
                isScanning = isScanning || resultB.isScanning
            }
            ScannerResult.Success(data, isScanning)
        }
    }

    fun addScanner(scanner: ReaderScannerService) {
        // The old head is detached first so that scanResults forwards only the newest combined
        // value, not each link separately.
        scanResults.removeSource(currentSource)
        val result = MediatorLiveData<ScannerResult<ScanData>>()
        result.addSources(
            currentSource,
            scanner.scanResult,
            onChanged = { currentScanResult, newScanResult ->
                result.value = unionResults(currentScanResult, newScanResult)
            }
        )
        currentSource = result
        scanResults.addSource(currentSource) {
            scanResults.value = it
        }
        scanners.add(scanner)
    }

    override val scanResult: LiveData<ScannerResult<ScanData>>
        get() = scanResults

    override fun startScanning(timeoutInSeconds: Long) {
        scanners.forEach {
            it.startScanning(timeoutInSeconds)
        }
    }

    override fun stopScanning() {
        scanners.forEach {
            it.stopScanning()
        }
    }

}

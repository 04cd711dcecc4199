package com.ixvaza.reader.qpos.hardware

import com.ixvaza.cps.utils.time.ExponentialBackoff
import com.ixvaza.reader.dspread.DspreadHardwareReader
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadPinData
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QposHardwareReaderNormal
{
    private inner class QposCallbackImpl {

        private var firmwareUpdateInProgress = false

        /**
         * Bloque para manejar reconexión con backoff exponencial.
         * Esto permite reconectar al dispositivo después de actualización de firmware.
         */
        private var backoff: ExponentialBackoff? = null

        fun onDeviceConnected() {
            // Si estamos en medio de una actualización de firmware...
            if (firmwareUpdateInProgress) {
                // A connection that arrives while the flag is set is treated as the post-update
                // reconnection. The follow-up runs on an IO coroutine so this callback returns
                // without waiting for it.
                CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                    updateFirmwareState()
                }
            }
            LOG_CONTEXT.start("onDeviceConnected") {
                withLowerChild {
                    log("Model : $readerModel")
                }
            }
        }

        fun onReturnGetPinResult(pinData: DspreadPinData) {
            LOG_CONTEXT.start("onReturnGetPinResult") {
                withLowerChild {
                    // PIN data goes through logSensitive rather than log. Keep it that way when
                    // editing.
                    logSensitive("Data:", pinData)
                }
            }
        }

        fun onUpdatePosFirmwareResult(success: Boolean) {
            LOG_CONTEXT.start("onUpdatePosFirmwareResult") {
                withLowerChild {
                    log("Success: $success")
                }
            }
        }

        /**
         * Maneja el resultado de la actualización de firmware en el reader.
         * Emite un evento de éxito o de error según el resultado.
         *
         * @param result El resultado de la actualización de firmware
         */
        fun on(result: DspreadFirmwareUpdateResult) {
            LOG_CONTEXT.start("UpdateFirmware::on") {
                withLowerChild {
                    log("information: $result")
                }
            }

            val emitFirmwareSuccess: () -> Unit = {
                mOperationHelper.emitEventSuccessAndClean(
                    DspreadHardwareReader.DspreadEventOperation.UpdateFirmware
                )
            }
            val emitFirmwareFailure: () -> Unit = {
                mOperationHelper.emitEventErrorAndClean(
                    DspreadHardwareReader.DspreadEventOperation.UpdateFirmware,
                    ReaderError(
                        ReaderErrorType.ConfigurationError,
                        "Firmware update failed: $result"
                    )
                )
            }

            // Si la actualización no fue exitosa, manejamos el error
            if (result.success != DspreadFirmwareUpdateResult.Success.SUCCESS) {
                emitFirmwareFailure()
                return
            }
            emitFirmwareSuccess()
        }

        /**
         * Intenta reconectar al dispositivo con backoff exponencial después de la actualización de firmware.
         * Si se agota el tiempo, informa un error de conexión.
         */
        fun reconnectAfterFirmwareUpdate(deviceScanResult: ScanData) {
            CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                LOG_CONTEXT.start("Starting Backoff reconnection Strategy") {
                    withChild {
                        log("StartDelay:    4 s")
                        log("Min Timeout:   180 secs")
                    }
                }
                // The values are 4000 ms and 180000 ms, matching the 4 s and 180 s in the log
                // above. Change both together so the log stays accurate.
                backoff = ExponentialBackoff(4000L, 180000L)
                try {
                    // This sets the flag inside every attempt, before connectToDevice, so
                    // onDeviceConnected already sees it when the link comes back and takes the
                    // firmware path.
                    backoff!!.start {
                        // Marcamos que estamos esperando la reconexión por actualización de firmware
                        firmwareUpdateInProgress = true
                        // Intentamos conectar al dispositivo usando la información guardada
                        connectToDevice(deviceScanResult)
                    }
                } catch (e: TimeoutException) {
                    LOG_CONTEXT.start("Firmware-Reconnection Timeout reached. Failing with ConnectionError")
                    mOperationHelper.emitEventErrorAndClean(
                        DspreadHardwareReader.DspreadEventOperation.UpdateFirmware,
                        ReaderError(
                            ReaderErrorType.ConnectionError,
                            "Reconnection after FW update failed"
                        )
                    )
                    // This clears state only after the error event has been emitted, so the reader
                    // is not left waiting for a reconnection that already failed.
                    resetState()
                }
            }
        }
    }

    /***
     * Lógica para registrar el resultado de las lecturas de banda magnética
     */
    inner class SwipeLogging {

        fun onReadComplete(swipeResult: ReadCardResult.Swipe) {
            LOG_CONTEXT.start("ReaderResult::onReadComplete") {
                withLowerChild {
                    logSensitive("SwipeResult:", swipeResult)
                }
            }
        }

        fun onReadFailed() {
            LOG_CONTEXT.start("ReaderResult::onReadFailed") {
                withLowerChild {
                    log("Error: SwipeError - No prvious data")
                }
            }
        }
    }
}

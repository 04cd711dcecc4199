package com.ixvaza.reader.qpos.hardware

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.reader.dspread.DspreadHardwareReader
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType

class QposHardwareReaderNormal {

    /**
     * Logs the TLV text as a child one level below the given element, not on the element itself.
     */
    class TlvLogBlock(private val tlv: String) : Function1<LogElement, Unit> {
        override fun invoke(start: LogElement) {
            logTlvBlock(start)
        }

        fun logTlvBlock(start: LogElement) {
            start.withLowerChild(TlvLogEntry(tlv))
        }
    }

    class TlvLogEntry(private val tlv: String) : Function1<LogElement, Unit> {
        override fun invoke(logElement: LogElement) {
            logTlv(logElement)
        }

        fun logTlv(logElement: LogElement) {
            logElement.log("TLV : $tlv")
        }
    }

    /**
     * Logs the swipe result as a child one level below the given element, not on the element
     * itself.
     */
    class SwipeLogBlock(private val swipe: ReadCardResult.Swipe) : Function1<LogElement, Unit> {
        override fun invoke(start: LogElement) {
            logSwipeBlock(start)
        }

        fun logSwipeBlock(start: LogElement) {
            start.withLowerChild(SwipeLogEntry(swipe))
        }
    }

    class SwipeLogEntry(private val swipe: ReadCardResult.Swipe) : Function1<LogElement, Unit> {
        override fun invoke(logElement: LogElement) {
            logSwipeResult(logElement)
        }

        fun logSwipeResult(logElement: LogElement) {
            // Swipe data goes through logSensitive, while the TLV text is logged as plain text.
            logElement.logSensitive("SwipeResult:", swipe)
        }
    }

    private fun pushFirmware(file: FileWrapper) {
        val byteArrayFirmware = file.asByteArray()
        // A null mConnectedDevice gives a null interface, which lands in the else branch.
        when (val connectionInterface = mConnectedDevice?.connectionInterface) {
            is ConnectionInterface.Bluetooth -> {
                 // The Bluetooth MAC of the connected device selects which reader receives the
                 // image.
                 qposService.updateFirmwareWithFile(byteArrayFirmware, connectionInterface.mac)
            }
            // Firmware updates are only supported over Bluetooth; a missing device is an error too
            else -> {
                mOperationHelper.emitEventErrorAndClean(
                    DspreadHardwareReader.DspreadEventOperation.UpdateFirmware,
                    ReaderError(ReaderErrorType.ConfigurationError, "Wrong connection interface")
                )
            }
        }
    }
}

/*
 * Drives a chip sale through DspreadHardwareReader by calling its callback by hand in the order
 * the reader service would: connected, card inserted, online request, final result. TestReader
 * keeps the chip, contactless and swipe handlers and the callback logic, but does nothing for
 * configuration and service setup and talks to a proxy posService that records what is sent to
 * sendOnlineResult. The coroutine scope uses Dispatchers.Unconfined so work the reader launches
 * starts in the calling thread, and lastValue idles the main looper so posted LiveData values
 * arrive before they are read. The test checks the card built from the EMV data, the online string
 * sent down and the approved card.
 */
package com.ixvaza.reader.dspread

import android.os.Looper
import androidx.lifecycle.LiveData
import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.BatteryInfo
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.tlv.TlvHelper
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.dspread.model.DspreadEmvResultData
import com.ixvaza.reader.dspread.model.DspreadPinData
import com.ixvaza.reader.dspread.model.DspreadTransactionResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderTransactionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class DspreadChipPathTest {
    // The reader service below the hardware reader: it only records the online results sent to it.
    private val sentOnlineResults = mutableListOf<String>()
    /**
     * Every other method on the proxy has no effect and returns null; sendOnlineResult's first
     * argument is the string kept.
     */
    private val posService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DspreadPosService::class.java)) { _, method, args ->
        if (method.name == "sendOnlineResult") sentOnlineResults.add(args[0] as String)
        null
    } as DspreadPosService

    /**
     * A logger that drops every message, so logging adds nothing to the test.
     */
    private val logContextFactory = LogContextFactory(object : Logger {
        override fun hasMessageLengthLimit() = false
        override fun log(level: Int, title: String, message: String) {}
    })

    private inner class TestReader : DspreadHardwareReader(logContextFactory, "test", CoroutineScope(Dispatchers.Unconfined), posService) {
        // The callback is the reader's event entry point; the test calls its methods directly in
        // place of hardware events.
        val callback = object : DspreadCallbackImpl() {
            // Builds ReaderInfo with the model fixed to DspreadQposMini and ignores
            // bootloaderVersion.
            override fun createReaderInfo(
                serial: String?, name: String, firmware: String, hardwareVersion: String,
                bootloaderVersion: String?, readerBatteryInfo: BatteryInfo
            ) = ReaderInfo(serial, name, firmware, hardwareVersion, ReaderModel.DspreadQposMini, readerBatteryInfo)
            override fun onReturnUpdateEmvResult(isSuccess: Boolean) {}
        }
        // The handlers are the real classes, so the chip steps under test run their own logic and
        // only the reader's outer services are replaced.
        override val mChipHandler = DspreadChipHandler()
        override val mNfcHandler = DspreadNfcHandler()
        override val mSwipeHandler = DspreadSwipeHandler()
        // Configuration and service setup are outside the chip path and do nothing here.
        override suspend fun doSetReaderConfiguration(readerConfiguration: ReaderConfiguration) {}
        override fun initPosService() {}
        // A chip sale must not reach these paths; reaching one fails the test with
        // UnsupportedOperationException.
        override fun readNfcCardTerminated(): LiveData<Operation<ReaderError, ReadCardResult>> = throw UnsupportedOperationException()
        override fun requestSwipePin(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>> =
            throw UnsupportedOperationException()
        override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> = throw UnsupportedOperationException()
    }

    /**
     * Observes the LiveData, idles the main looper so posted values are delivered, and returns the
     * last one, which must be a success: an error fails the cast and no value at all throws
     * NoSuchElementException. The observer is never removed.
     */
    private fun <T> LiveData<Operation<ReaderError, T>>.lastValue(): T {
        val values = mutableListOf<Operation<ReaderError, T>>()
        observeForever { values.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return (values.last() as Operation.Success).value
    }

    @Test
    fun chipCardGoesOnlineAndIsApprovedWithTheFinalTags() {
        val reader = TestReader()
        val device = NormalDevice(DeviceId("00:11"), "MPOS-1", DeviceType.Qpos, DeviceConnectionStrength(-50))
        // The connection result only arrives after the callback reports onConnected, so that call
        // comes before reading connection.
        val connection = reader.connectToDevice(ScanData(device, ConnectionInterface.Bluetooth("00:11")))
        reader.callback.onConnected()
        connection.lastValue()

        // Only chip is enabled, so an inserted card is the read the test expects.
        val request = ReaderTransactionRequest.Builder().withChip()
            .withAmount(BigDecimalMoney(BigDecimal("10.00"), MaterialCurrency("840", "$"))).build()
        val read = reader.startReaderTransaction(request)
        reader.callback.onChipInserted()
        // Inserting the card answers the waiting read with Inserted; EMV processing is a separate
        // call made next.
        assertEquals(ReadCardResult.Emv.Chip.Inserted, read.lastValue())

        val emv = reader.startChipEmv()
        // Tags sent with the online request; the card built here is later compared with the same
        // card plus the final tags.
        val onlineTags = TlvHelper.getTlvs("9F2608AABBCCDDEEFF0011")
        // The EMV result arrives in the shape the reader service reports; the assertions below
        // show which of its fields reach the card.
        reader.callback.onEmvRequestOnlineProcess(
            DspreadEmvResultData(
                "476173FFFFFF0119F", "JOHN", "0201", DspreadPinData("PINBLOCK", "00000000000000000000"), "251231",
                "TRACKKSN", "A0000000031010", "ENCTRACK", "VISA", null, onlineTags, null, "420300"
            )
        )
        val card = (emv.lastValue() as ReadCardResult.Emv.Chip.MustGoOnline).card
        // The test expects the masked PAN without the trailing F of 476173FFFFFF0119F, only the
        // first four characters of the expiry 251231, and the service code 0201 without its
        // leading zero.
        assertEquals(listOf("476173******0119", "2512", "201"), listOf(card.maskedPan, card.expireDate, card.serviceCode))
        // Track data and its KSN come from the result's own fields, and the encrypted PIN from
        // DspreadPinData.
        assertEquals(listOf("ENCTRACK", "TRACKKSN", "PINBLOCK", null), listOf(card.trackData.encryptedData, card.trackData.ksn, card.pinData?.encryptedData, card.pinData?.ksn))
        assertEquals(CvmResult.PIN, card.cvmResult)

        // The server's two strings reach the service joined into one, the second argument first
        // and then the first, as the assertion below shows.
        val onlineResult = reader.continueChipProcessWithOnlineResult(ServerTlvResponse("910A0102030405060708090A", "8A023030"))
        assertEquals(listOf("8A023030910A0102030405060708090A"), sentOnlineResults)
        // Tags reported with the final result; the approved card must equal the online card with
        // exactly these tags added.
        val finalTags = TlvHelper.getTlvs("9F2608FFEEDDCCBBAA9988")
        reader.callback.onEmvTransactionFinalResult(DspreadTransactionResult.Approved, finalTags)
        val approved = (onlineResult.lastValue() as ReadCardResult.Emv.Chip.OnlineResult.Approved).card
        assertEquals(card.withAddedTags(finalTags), approved)
    }
}

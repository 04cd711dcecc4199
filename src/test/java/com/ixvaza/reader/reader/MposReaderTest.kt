/*
 * Tests MposReader's state machine over a HardwareReader proxy that logs each call by method name
 * and answers it with the operation stored in answers under that name, so each test scripts the
 * hardware by filling answers before driving the reader. The reader goes NotConnected,
 * Connected.Idle after connect, PreparedForProcessing, WaitingForCard, Processing.Card and back to
 * Idle, and lastStatus is checked along the way. Calls the current state does not allow must fail
 * without reaching the hardware, and a swiped card goes through the SwipePinDecider, which records
 * each card and answers with mustRequestPin.
 */
package com.ixvaza.reader.reader

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.SupportedCardBrand
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class MposReaderTest {
    private val device = NormalDevice(DeviceId("00:11:22:33:44:55"), "MPOS-1", DeviceType.Qpos, DeviceConnectionStrength(-50))
    /**
     * The info getInfo returns; every connected status must carry it.
     */
    private val info = ReaderInfo("serial", "MPOS-1", "1.0", "2.0", ReaderModel.DspreadQposMini, null)
    /**
     * Swipe and chip are both enabled, so one request serves the chip and the swipe tests.
     */
    private val request = ReaderTransactionRequest.Builder().withSwipe().withChip()
        .withAmount(BigDecimalMoney(BigDecimal("10.00"), MaterialCurrency("840", "$"))).build()
    /**
     * The card the chip steps return; the reader must pass this same card through each result.
     */
    private val chipCard = TransactionCard.Emv(
        CardReadMode.Chip, "476173******0119", "2512", null, "201", SupportedCardBrand.UNKNOWN,
        EncryptedData("track", "ksn"), null, null, CvmResult.PIN
    )
    /**
     * The decider here ignores this card's service code and answers with mustRequestPin.
     */
    private val swipeCard = TransactionCard.Magnetic("476173******0119", "2512", null, "206", EncryptedData("t", "k"), null, false)

    // The hardware below the reader: each call answers with the value given for its name.
    private val hardwareCalls = mutableListOf<String>()
    /**
     * Answers for connect and prepare; tests add the card steps. A call whose name has no answer
     * makes getValue throw, so an unexpected hardware call fails the test.
     */
    private val answers = mutableMapOf<String, Operation<ReaderError, *>>(
        "connectToDevice" to Operation.Success.Event<ReaderError>(),
        "getInfo" to Operation.Success<ReaderError, ReaderInfo>(info),
        "prepareForProcessing" to Operation.Success.Event<ReaderError>()
    )
    /**
     * Each call gets a new MutableLiveData already holding its answer, so an observer receives it
     * once it attaches.
     */
    private val hardware = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HardwareReader::class.java)) { _, method, _ ->
        hardwareCalls.add(method.name)
        MutableLiveData(answers.getValue(method.name))
    } as HardwareReader
    /**
     * Every card the decider is asked about, in order.
     */
    private val decided = mutableListOf<TransactionCard.Magnetic>()
    /**
     * The decider's answer; the swipe test turns it false halfway.
     */
    private var mustRequestPin = true
    private val reader = MposReader(
        ScanData(device, ConnectionInterface.Bluetooth("00:11:22:33:44:55")),
        hardware,
        object : SwipePinDecider {
            // Answers at once through the decision callback, so the reader's flow never waits on
            // the decider.
            override fun decide(card: TransactionCard.Magnetic, decision: (Boolean) -> Unit) {
                decided.add(card)
                decision(mustRequestPin)
            }
        },
        LogContextFactory(object : Logger {
            override fun hasMessageLengthLimit() = false
            override fun log(level: Int, title: String, message: String) {}
        })
    )

    /**
     * Observes, idles the main looper so posted values arrive, and returns the last operation,
     * success or error; callers cast it to the kind they expect.
     */
    private fun <T> LiveData<Operation<ReaderError, T>>.last(): Operation<ReaderError, T> {
        val values = mutableListOf<Operation<ReaderError, T>>()
        observeForever { values.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return values.last()
    }

    /**
     * Brings the reader to PreparedForProcessing, the state a card wait needs.
     */
    private fun connectAndPrepare() {
        reader.connect().last()
        reader.prepareForProcessing(ReaderConfiguration.Builder().build()).last()
    }

    @Test
    fun chipSaleGoesFromConnectToApproved() {
        answers["startReaderTransaction"] = Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Emv.Chip.Inserted)
        answers["startChipEmv"] = Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Emv.Chip.MustGoOnline(chipCard))
        answers["continueChipProcessWithOnlineResult"] =
            Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Emv.Chip.OnlineResult.Approved(chipCard))

        // connect calls connectToDevice and then getInfo, as the call list below shows, and ends
        // Idle with that info.
        assertTrue(reader.connect().last() is Operation.Success)
        assertEquals(ReaderStatus.Connected.Idle(device, info), reader.lastStatus)
        reader.prepareForProcessing(ReaderConfiguration.Builder().build()).last()
        assertEquals(ReaderStatus.Connected.PreparedForProcessing(device, info), reader.lastStatus)

        // The status is WaitingForCard as soon as startWaitingCard returns, before its result is
        // observed.
        val waiting = reader.startWaitingCard(request)
        assertEquals(ReaderStatus.Connected.WaitingForCard(device, info, request), reader.lastStatus)
        // The hardware's Inserted and MustGoOnline answers come out as one MustGoOnline result
        // carrying the chip card.
        val online = (waiting.last() as Operation.Success).value as ReaderResult.MustGoOnline
        assertEquals(chipCard, online.card)
        // While the card waits for the server's answer the status is Processing.Card with the chip
        // read mode.
        assertEquals(ReaderStatus.Connected.Processing.Card(device, info, CardReadMode.Chip), reader.lastStatus)

        // continueWithOnlineResult passes the response on to continueChipProcessWithOnlineResult
        // and maps the hardware's Approved answer to CardDecision.Approved.
        val decision = online.continueWithOnlineResult(ReaderResponse(ServerTlvResponse("", "8A023030"), true)).last()
        assertEquals(chipCard, ((decision as Operation.Success).value as ReaderResult.CardDecision.Approved).card)
        // A decided card brings the reader back to Idle, not PreparedForProcessing, so the next
        // sale must prepare again.
        assertEquals(ReaderStatus.Connected.Idle(device, info), reader.lastStatus)
        // The exact list shows no hardware call beyond these six steps.
        assertEquals(listOf("connectToDevice", "getInfo", "prepareForProcessing", "startReaderTransaction", "startChipEmv",
            "continueChipProcessWithOnlineResult"), hardwareCalls)
    }

    @Test
    fun callsTheStateDoesNotAllowEndInInvalidOperation() {
        val invalid = ReaderErrorType.InvalidOperationForCurrentState
        // Before connect, both the card wait and prepare fail with
        // InvalidOperationForCurrentState.
        assertEquals(invalid, (reader.startWaitingCard(request).last() as Operation.Error).error.type)
        assertEquals(invalid, (reader.prepareForProcessing(ReaderConfiguration.Builder().build()).last() as Operation.Error).error.type)
        reader.connect().last()
        // Idle: the card wait needs preparing first.
        assertEquals(invalid, (reader.startWaitingCard(request).last() as Operation.Error).error.type)
        // None of the refused calls reached the hardware; only the connect steps did.
        assertEquals(listOf("connectToDevice", "getInfo"), hardwareCalls)
    }

    @Test
    fun connectionFailureReportsItsErrorAndLeavesTheReaderNotConnected() {
        // A failing connect answer replaces the preset success.
        answers["connectToDevice"] = Operation.Error<ReaderError, Unit>(ReaderError(ReaderErrorType.ConnectionError))
        assertEquals(ReaderErrorType.ConnectionError, (reader.connect().last() as Operation.Error).error.type)
        assertEquals(ReaderStatus.NotConnected, reader.lastStatus)
        // getInfo is not called once the connection has failed.
        assertEquals(listOf("connectToDevice"), hardwareCalls)
    }

    @Test
    fun swipeAsksTheDeciderWhetherToReadAPin() {
        // The PIN-bearing result the hardware returns when asked for the PIN.
        val withPin = ReadCardResult.Swipe(swipeCard).withPinData(EncryptedData("pin", "pinKsn"))
        answers["startReaderTransaction"] = Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Swipe(swipeCard))
        answers["requestSwipePin"] = Operation.Success<ReaderError, ReadCardResult>(withPin)
        connectAndPrepare()

        // The swipe result goes to the decider first; with mustRequestPin true the reader calls
        // requestSwipePin and goes online with the card it returns.
        val online = (reader.startWaitingCard(request).last() as Operation.Success).value as ReaderResult.MustGoOnline
        // The decider saw the card as swiped, before any PIN was added.
        assertEquals(listOf(swipeCard), decided)
        assertEquals(withPin.card, online.card)
        assertEquals(ReaderStatus.Connected.Processing.Card(device, info, CardReadMode.Swipe), reader.lastStatus)

        // No PIN asked for: the swiped card goes online as read.
        mustRequestPin = false
        // resetToIdle leaves Processing, and prepare is then needed again before the next card
        // wait.
        reader.resetToIdle().last()
        reader.prepareForProcessing(ReaderConfiguration.Builder().build()).last()
        val noPin = (reader.startWaitingCard(request).last() as Operation.Success).value as ReaderResult.MustGoOnline
        assertEquals(swipeCard, noPin.card)
        // requestSwipePin ran only for the first swipe; the second card went online without it.
        assertEquals(1, hardwareCalls.count { it == "requestSwipePin" })
    }
}

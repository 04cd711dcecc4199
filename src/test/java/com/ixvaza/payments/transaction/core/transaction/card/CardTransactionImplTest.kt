/*
 * Runs a card sale end to end through TransactionFactory.createCardTransaction. The payments
 * module is started against GatewayStandIn, with a Koin reader module whose one factory always
 * returns chipReader. The scanner reports one device from the start. chipReader answers most calls
 * with a LiveData that already holds Success. insertedCard and cardAnswer stay empty until the
 * test sets them, so the test decides when the card goes in and how it answers the gateway's
 * response. Every state the transaction emits is recorded in order, and next waits for the first
 * state of a wanted class.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.TransactionType
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.CardInsertionStatus
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.PaymentsFixtures.TOKEN
import com.ixvaza.payments.PaymentsFixtures.await
import com.ixvaza.payments.PaymentsFixtures.card
import com.ixvaza.payments.PaymentsFixtures.device
import com.ixvaza.payments.PaymentsFixtures.readerInfo
import com.ixvaza.payments.PaymentsFixtures.saleConfirmation
import com.ixvaza.payments.PaymentsFixtures.startPayments
import com.ixvaza.payments.PaymentsFixtures.total
import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.payments.transaction.core.configuration.PaymentsModule
import com.ixvaza.payments.transaction.core.transaction.TransactionFactory
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionError
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.payments.transaction.transaction.card.CardTransaction
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.hardware.HardwareReaderFactory
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.reader.ReaderTransactionRequest
import com.ixvaza.reader.scanner.ReaderScannerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.module.Module
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayStandIn

/** A card sale through the transaction the payments module builds, with a chip reader test double and the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardTransactionImplTest {
    private val standIn = GatewayStandIn(TOKEN)

    /** Found by the scan; the card is inserted, goes online and answers the gateway's response when the test says. */
    private val chipReader = object : HardwareReader {
        // startReaderTransaction returns this LiveData empty, so the transaction waits for a card
        // until the test posts Inserted.
        val insertedCard = MutableLiveData<Operation<ReaderError, ReadCardResult>>()
        // continueChipProcessWithOnlineResult returns this LiveData. The test sets it only after
        // checking abort, so the card's answer arrives when the test chooses.
        val cardAnswer = MutableLiveData<Operation<ReaderError, ReadCardResult>>()
        // The gateway response handed to the card; the sale test waits for it to become non-null.
        var fromGateway: ServerTlvResponse? = null
        // Each call gets a new LiveData that already holds Success, so these steps complete at
        // once.
        private fun <T> ok(value: T): LiveData<Operation<ReaderError, T>> = MutableLiveData(Operation.Success(value))
        override fun connectToDevice(scanData: ScanData) = ok(Unit)
        override fun getInfo() = ok(readerInfo)
        override fun prepareForProcessing(readerConfiguration: ReaderConfiguration) = ok(Unit)
        override fun startReaderTransaction(request: ReaderTransactionRequest) = insertedCard
        // The chip read always asks to go online with the fixtures' card.
        override fun startChipEmv() = ok<ReadCardResult>(ReadCardResult.Emv.Chip.MustGoOnline(card))
        // Records the response before the caller can observe cardAnswer.
        override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse) = cardAnswer.also { fromGateway = data }
        override fun stopEmv() = ok(Unit)
        override fun stopWaitingForCard() = ok(Unit)
        override fun disconnect() = ok(Unit)
        // These five calls throw IllegalStateException if the chip sale reaches them.
        override fun continueEmvProcessWithApp(emvApp: EmvApp) = error("not used")
        override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse) = error("not used")
        override fun readNfcCardTerminated() = error("not used")
        override fun requestSwipePin(swipeResult: ReadCardResult.Swipe) = error("not used")
        override fun tryAgain() = error("not used")
    }

    /**
     * Gives the reader layer one installer. Its factory accepts any device and always returns
     * chipReader.
     */
    private val readerModule = module {
        factory<ReaderInstaller> {
            object : ReaderInstaller {
                override fun install(builder: com.ixvaza.reader.service.ReadersService.Builder) {
                    builder.addReader(object : HardwareReaderFactory {
                        override fun canCreateHardwareReader(device: Device) = true
                        override fun createHardwareReader(device: Device) = chipReader
                    }, object : ReaderScannerService {
                        // Already holds a finished scan listing the fixtures' device over
                        // Bluetooth at its address.
                        override val scanResult = MutableLiveData<ScannerResult<ScanData>>(
                            ScannerResult.Success(listOf(ScanData(device, ConnectionInterface.Bluetooth(device.id.address))), false)
                        )
                        // Scanning does nothing, so the result above is the only scan outcome.
                        override fun startScanning(timeout: Long) = Unit
                        override fun stopScanning() = Unit
                    })
                }
            }
        }
    }

    private lateinit var transaction: CardTransaction
    /**
     * Filled by the observer added in start, in the order the states arrive.
     */
    private val states = mutableListOf<CardTransactionState>()

    @Before
    fun start() {
        // The installer adds readerModule to the module list it is given, so the scanner and
        // chipReader above serve this transaction.
        startPayments(standIn.start(), setOf(object : ReaderModuleInstaller {
            override fun install(moduleList: MutableList<Module>) {
                moduleList.add(readerModule)
            }

            override fun uninstall() = Unit
        }))
        // A fresh transaction for each test, created after the module is running.
        transaction = TransactionFactory.createCardTransaction(TransactionData(TransactionType.Sale))
        transaction.transactionState.observeForever { states.add(it) }
    }

    @After
    fun stop() {
        PaymentsModule.release()
        standIn.stop()
    }

    /**
     * reified lets the is check use the type argument. Earlier states are skipped, and a current
     * value that is already an S returns at once.
     */
    private inline fun <reified S> next(): S = transaction.transactionState.await { it is S } as S

    /**
     * Walks the transaction to the point where it asks to confirm the sale: it provides the
     * device, provides a read config, waits until the reader waits for a card, then inserts one.
     */
    private fun confirmationAsked(): CardTransactionState.ConfirmTransaction.Sale {
        next<CardTransactionState.DeviceRequired>().provideDevice(device)
        next<CardTransactionState.ReadConfigRequired>()
            .provideReadConfig(ReadConfig(30_000, setOf(CardReadMode.Chip), CardInsertionStatus.Any, total(1500)))
        // Waits on the reader status, so the card goes in only while the transaction is waiting
        // for one.
        transaction.readerStatus.await { it is ReaderStatus.Connected.WaitingForCard }
        chipReader.insertedCard.value = Operation.Success(ReadCardResult.Emv.Chip.Inserted)
        // The return type fixes S to ConfirmTransaction.Sale.
        return next()
    }

    @Test
    fun saleRunsItsStepsInOrderToApprovalAndCannotBeAbortedOnline() {
        confirmationAsked().confirm(saleConfirmation("S1"))
        // Re-checks on each reader status change until the card has received the gateway response;
        // the predicate ignores the status itself.
        transaction.readerStatus.await { chipReader.fromGateway != null }
        // While the card holds the online result, abort throws CannotAbortException.
        assertThrows(CannotAbortException::class.java) { transaction.abort() }
        chipReader.cardAnswer.value = Operation.Success(ReadCardResult.Emv.Chip.OnlineResult.Approved(card))

        val approved = next<CardTransactionState.TransactionApproved.Sale>()
        val sale = standIn.approved("S1")!!
        assertEquals(sale.authorizationCode, approved.paymentData.authorizationCode)
        // The card gets 8906, then two hex digits for each byte of the authorization code, then
        // 8A023030, the value OnlineResultRulesTest maps to Success.
        assertEquals("8906" + sale.authorizationCode.toByteArray().joinToString("") { "%02X".format(it) } + "8A023030", chipReader.fromGateway!!.tlvs)
        // simpleName drops the outer class. The two "Sale" entries are ConfirmTransaction.Sale and
        // TransactionApproved.Sale, with nothing between them.
        assertEquals(
            listOf("DeviceRequired", "ReadConfigRequired", "Sale", "Sale"),
            states.map { it::class.simpleName }
        )
        // The approved sale was confirmed with the gateway.
        assertEquals(true, sale.confirmed)
    }

    @Test
    fun abortAtConfirmationEndsTheTransaction() {
        confirmationAsked()

        // Abort is allowed at confirmation, unlike while the transaction is online.
        transaction.abort()

        assertEquals(CardTransactionError.Aborted, next<CardTransactionState.NonRecoverableError>().error)
        // Once the transaction has ended, a second abort also throws CannotAbortException.
        assertThrows(CannotAbortException::class.java) { transaction.abort() }
    }
}

/*
 * Sends a card transaction to a payment gateway and later confirms or reverses it, while
 * subclasses supply the request type and the network calls. process rejects unknown devices, asks
 * the subclass for a request object built from the card, device and reader info, and passes it to
 * makeApiCall. On success it caches those inputs and the transaction data's reference number.
 * acknowledgeOperation and reverseOperation read that cache, so they reach the gateway only after
 * a successful process call. Shared builders turn card and reader data into gateway context,
 * payment method, entry mode and encrypted data items, and toProcessorError turns gateway failures
 * into processor errors carrying a declined reader response.
 */
package com.ixvaza.payments.transaction.core.processor.gateway

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.services.core.resource.ServiceError
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.doWhenSuccess
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.cps.utils.operations.mapWhenError
import com.ixvaza.cps.utils.operations.postError
import com.ixvaza.others.dates.toStringZZFormat
import com.ixvaza.payments.transaction.core.processor.TransactionProcessor
import com.ixvaza.payments.transaction.core.transaction.operation.TransactionProcessorResult
import com.ixvaza.payments.transaction.model.CardBrand
import com.ixvaza.payments.transaction.model.ReversalReason
import com.ixvaza.payments.transaction.model.TransactionAckError
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.payments.transaction.model.gateway.GwCardHolderAuthenticationMethod
import com.ixvaza.payments.transaction.model.gateway.GwCardInfo
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwContext
import com.ixvaza.payments.transaction.model.gateway.GwDevice
import com.ixvaza.payments.transaction.model.gateway.GwEndUserInterface
import com.ixvaza.payments.transaction.model.gateway.GwEntryMode
import com.ixvaza.payments.transaction.model.gateway.GwPaymentMethod
import com.ixvaza.payments.transaction.model.gateway.GwPaymentPlan
import com.ixvaza.payments.transaction.model.gateway.GwReaderType
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.GwSensitiveDataItem
import com.ixvaza.payments.transaction.model.gateway.GwSensitiveDataScheme
import com.ixvaza.payments.transaction.model.gateway.GwTerminalCapabilities
import com.ixvaza.payments.transaction.model.gateway.ProcessError
import com.ixvaza.reader.model.card.TransactionCard

import java.util.TimeZone

import org.joda.time.DateTime

/**
 * Method is the request object a subclass builds in createdMethodObject and sends in makeApiCall;
 * Response is the payload type inside a successful processor result.
 */
abstract class GatewayTransactionProcessor<Method, Response>(
    private val transactionData: GatewayTransactionData,
    private val timeZone: TimeZone
) : TransactionProcessor<Response> {
    /**
     * Set only in process's success callback, from transactionData.refNumber rather than from the
     * gateway response; acknowledgement needs it, and reversal uses it as the parent reference.
     */
    private var previousRefNumber: String? = null
    /**
     * This field and the next two are cached together with previousRefNumber on success;
     * reverseOperation needs all four to rebuild the request.
     */
    private var device: Device? = null
    private var readerInfo: ReaderInfo? = null
    private var transactionCard: TransactionCard? = null

    override fun acknowledgeOperation(): LiveData<Operation<TransactionAckError, Unit>> {
        val result: MutableLiveData<Operation<TransactionAckError, Unit>> =
            MutableLiveData(Operation.Loading())
        // When a reference is cached, the subclass's LiveData is returned as is and the local
        // Loading instance is dropped; otherwise that instance gets an Error through postValue, so
        // observers can see Loading until the post is delivered.
        val refNumber = previousRefNumber
        return refNumber?.let {
            sendConfirmation(GwConfirmation(transactionData.applicationKey, it))
        } ?: result.apply {
            postValue(Operation.Error(TransactionAckError("No previous success response found")))
        }
    }

    /**
     * Any one of the four cached values being null falls through to the Error branch, which sets
     * its value in the constructor rather than posting it.
     */
    override fun reverseOperation(reason: ReversalReason): LiveData<Operation<TransactionAckError, Unit>> = previousRefNumber?.let { ref ->
        device?.let { cachedDevice ->
            transactionCard?.let { card ->
                readerInfo?.let { info ->
                    mapReversalResult(
                        buildReversal(
                            parentRefNumber = ref,
                            device = cachedDevice,
                            transactionCard = card,
                            readerInfo = info,
                            terminalId = transactionData.terminalId,
                            reason = reason,
                            timeZone = timeZone
                        )
                    )
                }
            }
        }
    } ?: MutableLiveData(Operation.Error(TransactionAckError("No previous success response found")))

    override fun process(
        transactionCard: TransactionCard,
        device: Device,
        readerInfo: ReaderInfo
    ): LiveData<Operation<TransactionProcessorError, TransactionProcessorResult<Response>>> {
        // The catch handles InvalidProcessorDataExceptions thrown synchronously while the request
        // is built or sent, for example by toReaderType when a subclass's createdMethodObject
        // calls buildContext for an unmapped reader model.
        return try {
            when (device.type) {
                DeviceType.Unknown -> throw InvalidProcessorDataExceptions("Otros lectores no soportados")
                else -> makeApiCall(
                    createdMethodObject(
                        device = device,
                        readerInfo = readerInfo,
                        transactionCard = transactionCard
                    )
                ).doWhenSuccess {
                    // These assignments run only after a successful result, so a failed attempt
                    // leaves the earlier cached values, and their reference number, in place for
                    // acknowledgement and reversal.
                    this@GatewayTransactionProcessor.transactionCard = transactionCard
                    previousRefNumber = transactionData.refNumber
                    this@GatewayTransactionProcessor.device = device
                    this@GatewayTransactionProcessor.readerInfo = readerInfo
                }
            }
        } catch (exceptions: InvalidProcessorDataExceptions) {
            // Errors are reported as an offline-declined reader response with the exception's
            // message, not thrown to the caller.
            MutableLiveData<Operation<TransactionProcessorError, TransactionProcessorResult<Response>>>().apply {
                postError(
                    TransactionProcessorError.InvalidData(ReaderResponse.offlineDenied(), exceptions.message)
                )
            }
        }
    }

    protected abstract fun createdMethodObject(
        device: Device,
        readerInfo: ReaderInfo,
        transactionCard: TransactionCard
    ): Method

    /**
     * Subclasses can override this to supply a plan; the default returns the private paymentPlan
     * field.
     */
    protected open fun getPaymentPlan() = paymentPlan

    /**
     * acknowledgeOperation returns this LiveData directly, so its loading and error states come
     * from the subclass.
     */
    protected abstract fun sendConfirmation(confirmation: GwConfirmation): LiveData<Operation<TransactionAckError, Unit>>

    /**
     * Every branch gives a non-approved ReaderResponse. Only OnlineDenied forwards the gateway's
     * TLV string; the other cases send an empty one, and UnableToGoOnline uses its own fixed
     * response code instead of the one in deniedReaderResponseWithTlvs.
     */
    protected fun ProcessError.toProcessorError(): TransactionProcessorError =
        when (val processError = this) {
            is ProcessError.InvalidData -> TransactionProcessorError.InvalidData(
                deniedReaderResponseWithTlvs(),
                processError.message
            )

            is ProcessError.OnlineDenied -> TransactionProcessorError.OnlineDeclined(
                deniedReaderResponseWithTlvs(processError.tlvResponse),
                processError.message,
                processError.code,
                processError.processorCode
            )

            is ProcessError.ServerError -> TransactionProcessorError.ServerError(
                deniedReaderResponseWithTlvs(),
                processError.message
            )

            is ProcessError.Unauthorized -> TransactionProcessorError.Unauthorized(
                deniedReaderResponseWithTlvs(),
                processError.message
            )

            is ProcessError.UnableToGoOnline -> TransactionProcessorError.UnableToGoOnline(
                ReaderResponse(
                    serverResponse = ServerTlvResponse(
                        "", "8A025A33"
                    ),
                    approved = false
                ),
                processError.message
            )
        }

    protected fun buildContext(readerInfo: ReaderInfo, transactionCard: TransactionCard): GwContext = GwContext(
        cardHolderAuthenticationMethod = when (transactionCard) {
            is TransactionCard.Emv ->
                when {
                    // An EMV card asking for PIN with PIN data present counts as online PIN.
                    transactionCard.cvmResult == CvmResult.PIN && transactionCard.pinData != null -> GwCardHolderAuthenticationMethod.Pin
                    // && binds tighter than ||, so this branch matches PIN without PIN data, or
                    // CONFIRMATION_CODE_VERIFIED whatever the PIN data is; for example, cvmResult
                    // PIN with pinData null gives OfflinePin.
                    transactionCard.cvmResult == CvmResult.PIN && transactionCard.pinData == null || transactionCard.cvmResult == CvmResult.CONFIRMATION_CODE_VERIFIED -> GwCardHolderAuthenticationMethod.OfflinePin
                    else -> GwCardHolderAuthenticationMethod.ManualSignature
                }

            is TransactionCard.Magnetic -> when (transactionCard.pinData) {
                // A swiped card is treated as signature-verified unless it carries PIN data.
                null -> GwCardHolderAuthenticationMethod.ManualSignature
                else -> GwCardHolderAuthenticationMethod.Pin
            }
        },
        endUserInterface = when (readerInfo.model) {
            // Only this reader model is reported as a smart POS; every other model, including
            // Phone, is reported as mPOS.
            ReaderModel.UrovoSmartPos -> GwEndUserInterface.SmartPos
            else -> GwEndUserInterface.MPos
        },
        establishment = transactionData.establishment,
        device = buildDevice(readerInfo),
        terminalCapabilities = buildTerminalCapabilities(readerInfo),
        cardHolderAuthenticationEntity = when (transactionCard.mode) {
            // Chip and contactless reads both let the card verify the holder, while a swipe leaves
            // verification to the merchant.
            CardReadMode.Chip, CardReadMode.Nfc -> GwContext.CardHolderAuthenticationEntity.Emv
            CardReadMode.Swipe -> GwContext.CardHolderAuthenticationEntity.ByMerchant
        }
    )

    private var paymentPlan: GwPaymentPlan? = null
    /**
     * The card brand in transactionData must be set; the !! throws a NullPointerException when it
     * is null, and process's catch does not handle that exception.
     */
    protected fun buildPaymentMethod(transactionCard: TransactionCard) = GwPaymentMethod(
        cardInfo = buildCardInfo(
            transactionCard,
            transactionData.additionalCardData.cardBrand!!,
            cardType = transactionData.additionalCardData.cardType,
            transactionData.additionalCardData.cvv
        ),
        entryMode = buildEntryMode(transactionCard),
        paymentPlan = getPaymentPlan(),
        accountType = transactionData.accountType
    )

    /**
     * Each read gives a new timestamp, so two reads in the same request can differ.
     */
    protected val currentDateTime: DateTime get() = DateTime.now()

    protected val applicationKey get() = transactionData.applicationKey

    protected val merchant get() = transactionData.merchant

    private fun buildCardInfo(
        transactionCard: TransactionCard,
        cardBrand: CardBrand,
        cardType: com.ixvaza.payments.transaction.model.CardType,
        cardCvv: String?
    ) = GwCardInfo(
        brand = cardBrand.brand,
        cardType = when (cardType) {
            // Both card types are mapped one to one, so a new CardType value breaks compilation
            // here rather than at runtime.
            com.ixvaza.payments.transaction.model.CardType.CREDIT -> GwCardInfo.Type.Credit
            com.ixvaza.payments.transaction.model.CardType.DEBIT -> GwCardInfo.Type.Debit
        },
        cvv = cardCvv,
        expirationDate = transactionCard.expireDate,
        plainTlvData = transactionCard.plainTlvData,
        sensitiveData = buildSensitiveDataItems(transactionCard)
    )

    private fun buildEntryMode(transactionCard: TransactionCard) = GwEntryMode(
        cardDataSource = when (transactionCard.mode) {
            // Contactless reads are reported with a chip source; contactless is what tells
            // them apart.
            CardReadMode.Nfc, CardReadMode.Chip -> GwEntryMode.Source.Chip
            // The fallback flag comes from transactionData for every read mode, not only for
            // swipes.
            CardReadMode.Swipe -> GwEntryMode.Source.MagneticStripe
        },
        contactless = transactionCard.mode == CardReadMode.Nfc,
        fallback = transactionData.fallbackEnabled
    )

    /**
     * A missing battery reading becomes 1.0 and a missing serial becomes an empty string, so the
     * gateway device is always filled in.
     */
    private fun buildDevice(readerInfo: ReaderInfo) = GwDevice(
        batteryCharge = readerInfo.batteryInfo?.percentage ?: 1.0,
        model = readerInfo.model.toReaderType(),
        serial = readerInfo.serial.orEmpty()
    )

    /**
     * Only these six models are accepted; any other ReaderModel throws
     * InvalidProcessorDataExceptions.
     */
    private fun ReaderModel.toReaderType() = when (this) {
        ReaderModel.DspreadQposBt -> GwReaderType.QposBt
        ReaderModel.DspreadQposMini -> GwReaderType.QposMini
        ReaderModel.DspreadQposCute -> GwReaderType.QposCute
        ReaderModel.DspreadAlbeLor -> GwReaderType.AlbeLor
        ReaderModel.UrovoSmartPos -> GwReaderType.UrovoSmartPos
        ReaderModel.Phone -> GwReaderType.Phone
        else -> throw InvalidProcessorDataExceptions("Unsupported reader model: $this")
    }

    private fun EncryptedData.toSensitiveDataScheme() = when (type) {
        // Each scheme needs encryptedData, and the !! calls throw when it is null. DUKPT also
        // sends the KSN, DYNAMIC_KEY sends the key id and encrypted key taken from encryptedKey,
        // and FIXED_KEY sends only the ciphertext.
        EncryptedData.Type.DUKPT -> GwSensitiveDataScheme.DUKPT(ksn, encryptedData!!)
        EncryptedData.Type.DYNAMIC_KEY -> GwSensitiveDataScheme.RSA_AES(
            keyId = encryptedKey!!.usedKeyId.id,
            encryptedValue = encryptedKey!!.encryptedKey,
            encryptedData = encryptedData!!
        )

        EncryptedData.Type.FIXED_KEY -> GwSensitiveDataScheme.TDES(encryptedData!!)
        else -> throw IllegalStateException("Invalid encrypted data type")
    }

    /**
     * The list always begins with the track data item and gains a second PIN block item only when
     * pinData is non-null, so it holds one or two entries; an unsupported encryption type throws
     * IllegalStateException, which process does not catch.
     */
    private fun buildSensitiveDataItems(transactionCard: TransactionCard): List<GwSensitiveDataItem> = buildList {
        add(GwSensitiveDataItem(GwSensitiveDataItem.Type.CARD_DATA, transactionCard.trackData.toSensitiveDataScheme()))
        transactionCard.pinData?.let {
            add(GwSensitiveDataItem(GwSensitiveDataItem.Type.PINBLOCK, it.toSensitiveDataScheme()))
        }
    }

    /**
     * Called only by mapReversalResult, which turns its ServiceError into TransactionAckError and
     * its response into Unit.
     */
    protected abstract fun requestReversal(
        confirmation: GwReversal
    ): LiveData<Operation<ServiceError, GwReversalResponse>>

    /**
     * A null tlvs becomes an empty string, so the server response always has a TLV field next to
     * the fixed response code.
     */
    private fun deniedReaderResponseWithTlvs(tlvs: String ?= null) =
        ReaderResponse(
            ServerTlvResponse(tlvs ?: "", "8A023035"),
            approved = false
        )

    /**
     * Calls buildDevice again, so the capabilities carry the same reader type as the context's
     * device and throw for the same unmapped models.
     */
    private fun buildTerminalCapabilities(readerInfo: ReaderInfo): GwTerminalCapabilities =
        GwTerminalCapabilities(buildDevice(readerInfo).model)

    private fun buildReversal(
        parentRefNumber: String,
        device: Device,
        transactionCard: TransactionCard,
        readerInfo: ReaderInfo,
        terminalId: String,
        reason: ReversalReason,
        timeZone: TimeZone
    ): GwReversal {
        // Context and payment method are rebuilt from the card and reader info cached by the
        // successful process call, so the reversal describes the same card; the timestamp is taken
        // at build time.
        return GwReversal(
            applicationKey,
            buildContext(readerInfo, transactionCard),
            this.currentDateTime,
            merchant,
            buildPaymentMethod(transactionCard),
            parentRefNumber,
            when (reason) {
                ReversalReason.ChipDecline -> GwReversal.Reason.ChipDecline
                ReversalReason.InvalidResponse -> GwReversal.Reason.InvalidResponse
                ReversalReason.ProcessorTimeout -> GwReversal.Reason.ProcessorTimeout
                ReversalReason.Timeout -> GwReversal.Reason.Timeout
            },
            refNumber = parentRefNumber + "_reversal",
            terminalId,
            timeZone = timeZone.toStringZZFormat()
        )
    }

    /**
     * Other errors join message and details with a space, and NotInitialized becomes a fixed
     * authentication message.
     */
    private fun mapReversalResult(confirmation: GwReversal): LiveData<Operation<TransactionAckError, Unit>> = requestReversal(confirmation).run {
        mapWhenError { serviceError: ServiceError ->
            when (serviceError) {
                is ServiceError.Other -> Operation.Error(TransactionAckError(serviceError.message + " " + serviceError.details))
                is ServiceError.NotInitialized -> Operation.Error(TransactionAckError("Authentication error"))
            }
        }.run {
            // The reversal response carries nothing needed beyond success
            mapValueWhenSuccess { }
        }
    }

    /**
     * process attaches its caching step to the LiveData returned here, so the cached state depends
     * on the success value this method emits.
     */
    protected abstract fun makeApiCall(method: Method): LiveData<Operation<TransactionProcessorError, TransactionProcessorResult<Response>>>
}

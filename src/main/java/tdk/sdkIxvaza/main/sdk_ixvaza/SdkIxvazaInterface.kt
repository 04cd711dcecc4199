/*
 * Connects an app layer to the payments SDK for card sales, and pushes results out through the
 * stream handlers passed to the constructor. Call initialize first, then beginScanDevice. The scan
 * listener reduces each found device to a colon-joined id, forwards only ids it has not seen, and
 * keeps the SDK device objects in a list parallel to those ids. payWithSdk stores the amount and
 * the chosen id, then starts a sale intent whose listener sends SDK callbacks to handleTxState and
 * handleReaderState. Those handlers answer the SDK's read-config and device requests from the
 * stored values, keep the sale confirmation state, and report progress as state models. The app
 * finishes the sale by passing a payment map to sendConfirmTransactionToSdk, or stops it with
 * trxAbort.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log

import com.ixvaza.reader.albelor.SDKAlbeLorReader
import com.galvevik.payments.transaction.SDKTransactionIntent
import com.galvevik.payments.transaction.SDKTransactionIntentFactory
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.listener.SDKTransactionListener
import com.galvevik.payments.transaction.mapper.modelPrivate.SDKNormalDevice
import com.galvevik.payments.transaction.model.SDKAccountType
import com.galvevik.payments.transaction.model.SDKAddress
import com.galvevik.payments.transaction.model.SDKAuthenticationToken
import com.galvevik.payments.transaction.model.SDKConfirmation
import com.galvevik.payments.transaction.model.SDKCurrency
import com.galvevik.payments.transaction.model.SDKEstablishment
import com.galvevik.payments.transaction.model.SDKMerchant
import com.galvevik.payments.transaction.model.SDKMoney
import com.galvevik.payments.transaction.model.SDKTransactionData
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.SDKTransactionTotals
import com.galvevik.payments.transaction.model.SDKTransactionType
import com.galvevik.payments.transaction.model.reader.SDKCardInsertionStatus
import com.galvevik.payments.transaction.model.reader.SDKCardReadMode
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKReadConfig
import com.galvevik.payments.transaction.model.reader.SDKReaderState
import com.galvevik.payments.transaction.model.reader.card.SDKAdditionalCardData
import com.galvevik.payments.transaction.model.reader.card.SDKCardBrand
import com.galvevik.payments.transaction.model.reader.card.SDKCardType
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import com.galvevik.payments.transaction.scanService.SDKDeviceScanService
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory

import java.math.BigDecimal
import java.util.TimeZone

/** SdkIxvazaInterface */
class SdkIxvazaInterface(private val appContext: Context, devicesStreamHandler: DevicesStreamHandler, private val appReaderStreamHandler: ReaderStreamHandler,  private val appTrxStreamHandler: TrxStreamHandler, private val appCardDataStreamHandler: CardDataStreamHandler) {
    /**
     * Assigned in initialize. stopScanDevice and beginScanDevice use it, so calling either before
     * initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var readerService: SDKDeviceScanService
    private var bAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Whether a transaction intent is in progress
     */
     private var currentTxFlag =false


    /**
     * amount
     */
    private var appAmountSdk: Int? = null

    /**
     * DeviceId
     */
    private var appDeviceIdSdk: String? = null

    /**
     * app State
     */
    private  lateinit var appStateSdk : SDKTransactionState

    /**
     * Logger personalized
     */
    private val logger = LoggerDev()
    /**
     * Logger Tag Devices
     */
    private val LOG_DEVICES =  "SdkIxvazaInterfaceDevices"
    /**
     * Logger Tag Pay
     */
    private val LOG_PAY =  "SdkIxvazaInterfacePay"
    private val LOG_TX_STATE = "SdkIxvazaInterfaceTxState"

    private val LOG_READER_STATE = "SdkIxvazaInterfaceReaderState"

    private  val LOG_PAIR = "SdkIxvazaPairDevices"

    /**
     * Assigned by payWithSdk. trxAbort only touches it while currentTxFlag is true, and that flag
     * is set only after this is assigned, so trxAbort never reads it uninitialized.
     */
    private lateinit var currentTx: SDKTransactionIntent


    /**
     * Kept index-aligned with deviceIds: both are appended together in resultListener and replaced
     * together in beginScanDevice. getDeviceFromList relies on this by using an index from
     * deviceIds to read this list.
     */
    private var deviceListSdk = arrayListOf<SDKNormalDevice>()
    /**
     * Holds the ids produced by getDeviceIdHardware, not the raw SDK ids. They are used both to
     * drop duplicates during a scan and to look a device up when the SDK asks for one.
     */
    private var deviceIds = arrayListOf<String>()


    /**
     * Passed to readerService.scan by beginScanDevice. The SDK reports scan results here, and only
     * onDeviceListUpdated forwards anything to the app.
     */
    var resultListener: SDKScannerResultListener = object : SDKScannerResultListener {
        override fun onDeviceListUpdated(list: List<SDKDevice>) {

            // An empty list changes nothing: the scan keeps running and no event is sent.
            if (list.isNotEmpty()) {

                // The scan is stopped as soon as a non-empty list arrives, so the devices in this
                // first report are normally all the app receives from a scan.
                readerService.stopScanning()
                val newDevices = arrayListOf<DevicesModel>()
                list.forEach {
                    // Every reported device is cast to SDKNormalDevice. Any other SDKDevice
                    // subtype makes this throw ClassCastException inside the callback.
                    val deviceModel: SDKNormalDevice = it as SDKNormalDevice;

                    // The raw id is turned into a string and reduced by getDeviceIdHardware. That
                    // reduced form is what the app sees and later passes back to payWithSdk.
                    val deviceId = deviceModel.device.id
                    val deviceName = deviceModel.name;
                    val device = DevicesModel(
                            getDeviceIdHardware(deviceId.toString()),
                            deviceName
                    )
                    Log.d(LOG_DEVICES, "[${getDeviceIdHardware(deviceId.toString())}]")
                    // Duplicates are judged on the reduced id. Two devices whose ids reduce to the
                    // same string, for example two ids with no colon that both become "", are
                    // treated as one, and only the first is kept.
                    if (deviceIds.contains(device.id).not()) {
                        this@SdkIxvazaInterface.deviceIds.add(device.id)
                        newDevices.add(device)
                        this@SdkIxvazaInterface.deviceListSdk.add(deviceModel)
                    }
                }

                // Only devices not yet seen since the last beginScanDevice are sent, so a repeated
                // report of known devices sends nothing.
                if (newDevices.size > 0) {
                    devicesStreamHandler.sendInfoDevice(newDevices)
                }
            }
        }

        // Scan errors and scan completion are only logged. Nothing reaches devicesStreamHandler,
        // so the app gets no event when a scan fails or ends without results.
        override fun onError(type: SDKScannerResultListener.ErrorType, message: String?) {
            Log.d(LOG_DEVICES, "[onError]")
        }

        override fun onScanFinish() {
            Log.d(LOG_DEVICES, "[onScanFinish]")
        }
    }

    /**
     * Returns true only when a transaction started by payWithSdk is still flagged. The flag is
     * cleared before abort is called, so a second call returns false and does not abort again.
     * Nothing else in this class clears the flag.
     */
    fun trxAbort(): Boolean{
        if(currentTxFlag){
            currentTxFlag = false
            currentTx.abort()
            return true
        }
        return false
    }

    /**
     * initialize SDKPayments
     */
    fun initialize(url:String) {

        // The configuration registers only the AlbeLor reader installer, so only that reader
        // family can be driven by this SDK instance.
        val sdkPaymentConfiguration = SDKPaymentsConfiguration.Builder()
                .setLogger(logger)
                .build(appContext, url, setOf(SDKAlbeLorReader.getInstaller()))
        // SDKPayments must be initialized before the scan service is created from the factory,
        // which is why these two steps come in this order.
        SDKPayments.init(sdkPaymentConfiguration)
        // Each call to initialize replaces the scan service, and any scan running on the previous
        // instance is no longer reachable through stopScanDevice.
        readerService = SDKDeviceScanServiceFactory.create()


    }

    /**
     * Release SDK Payment
     */
    fun release() {
        SDKPayments.release()
    }


    /**
     * Rebuilds an id by joining every regex match found in the input. The code's own result must
     * be used consistently, because deviceIds and the ids sent to the app both come from here.
     */
    private fun getDeviceIdHardware(bluetoothDevice: String): String {
        // Each side of the colon matches at most two digits, two word characters and two digits.
        // Every match must contain a colon, so an input with no colon returns an empty string.
        val pattern = "(\\d{0,2}\\w{0,2}\\d{0,2}):(\\d{0,2}\\w{0,2}\\d{0,2})"
        var stringBuilder: String = ""
        // Matches are found left to right without overlap. For "id=AA:BB:CC)" the matches are
        // "AA:BB" and ":CC", because a later match may start with an empty left group. Joined,
        // they give "AA:BB:CC", and the text outside the colon-separated run is dropped.
        val results = Regex(pattern).findAll(bluetoothDevice, 0)
        results.forEach {
            stringBuilder = stringBuilder + it.value
        }

        return stringBuilder
    }


    /**
     * Makes the same SDKPayments.release call as release(). After either one, initialize is needed
     * again before the SDK is used.
     */
    fun closeSDKPayments(){
        /*
       * FIN SDKPayment
       */
        SDKPayments.release()


    }

    fun stopScanDevice(){
        readerService.stopScanning()
    }
    fun beginScanDevice(){
        // Fresh lists are created, so ids from the previous scan no longer count as duplicates and
        // can be reported again. This also empties the pool that getDeviceFromList reads from.
        deviceListSdk = arrayListOf<SDKNormalDevice>()
        deviceIds= arrayListOf<String>()
        // The scan reports through resultListener, which stops it once devices are found. The
        // 120000 value is passed through to the scan service unchanged.
        readerService.scan(resultListener, 120000L)
    }


    /**
     * The amount and id are stored before the intent is created, because the SDK callbacks read
     * them later in handleTxState: the amount when a read config is requested, and the id when a
     * device is requested.
     */
    fun payWithSdk(amount: Int, deviceId: String) {
        appAmountSdk=amount
        appDeviceIdSdk= deviceId

        Log.d(LOG_PAY, "[${amount}]")
        Log.d(LOG_PAY, "[${deviceId}]")
        // Only sales are built here. Refund and cancel states are reported by handleTxState but
        // never started by this class.
        val d_tx = SDKTransactionData(SDKTransactionType.Sale)
        /*
      * INICIO TRANSACCION SDK
      */
        currentTx = SDKTransactionIntentFactory.createTransactionIntent(
                d_tx,
                listener =  object : SDKTransactionListener {
                    // SDK state callbacks come through here. handleTxState answers some of them by
                    // calling methods on the state object itself.
                    override fun onTransactionStateChanged(state: SDKTransactionState) {
                        Log.d(LOG_TX_STATE,"onTransactionStateChanged")
                        handleTxState(state)

                    }

                    // Reader state callbacks are only turned into events for the app. They never
                    // change any field of this class.
                    override fun onReaderStateChanged(state: SDKReaderState) {
                        Log.d(LOG_READER_STATE,"onReaderStateChanged")
                        handleReaderState(state)
                    }
                }
        )
        /*
       * FIN TRANSACCION SDK
       */
        currentTxFlag = true
    }




    /**
     * Maps each reader state to a ReaderStateModel with a fixed name. Each state sends a single
     * "END" model, unlike transaction states, which send a BEGIN and END pair. A state not listed
     * in the when sends nothing.
     */
    private fun handleReaderState(state: SDKReaderState) {
        Log.d(LOG_READER_STATE, "[${state}]")

        when(state){
            is SDKReaderState.Connecting -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.Connecting [${state}]")
                val readerStateModel = ReaderStateModel("CONNECTING", 1,"END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)
            }

            is SDKReaderState.Connected.Idle -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.Connected.Idle [${state}]")
                val readerStateModel = ReaderStateModel("CONNECTED_IDLE", 1, "END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)
            }

            is SDKReaderState.Connected.WaitingForCard -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.Connected.WaitingForCard[${state}]")
                val readerStateModel = ReaderStateModel("CONNECTED_WAITINGFORCARD", 1, "END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)

            }
            is SDKReaderState.Connected.Processing.Pin -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.Connected.Processing.Pin[${state}]")
                val readerStateModel = ReaderStateModel("CONNECTED_PROCESSING_PIN", 1, "END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)
            }

            is SDKReaderState.Connected.Processing.Card -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.Connected.Processing.Card[${state}]")
                val readerStateModel = ReaderStateModel("CONNECTED_PROCESSING_CARD", 1, "END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)
            }

            is SDKReaderState.Connected.UpdatingConfiguration -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.Connected.UpdatingConfiguration[${state}]")
                val readerStateModel = ReaderStateModel("CONNECTED_UPDATING_CONFIGURATION", 1, "END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)
            }
            // NotConnected is matched by equality, not with is, because it is referenced as a
            // single object, while the other branches match by type.
            SDKReaderState.NotConnected -> {
                Log.d(LOG_READER_STATE, "SDKReaderState.NotConnected [${state}]")
                val readerStateModel = ReaderStateModel("NOTCONNECTED", 1, "END")
                appReaderStreamHandler.sendInfoReader(readerStateModel)
            }
        }
    }


    /**
     * Builds the sale confirmation from a string-keyed map, with nested maps for merchant, card
     * brand, establishment and intermediary. A missing key or a value of another type makes the
     * matching cast throw, so the map must carry every key read below with exactly these types.
     */
    fun createSaleConfirmation(dataPayment: HashMap<String, Any>): SDKConfirmation.Sale {
        // Unchecked cast to Map<String, Any>. A non-map value throws here, but a map with wrong
        // value types only fails later, at the individual field casts.
        val merchant =dataPayment["merchant"] as Map<String,Any>
        val authenticateToken = dataPayment["jwt"] as String
        val account = dataPayment["accountType"]
        // Only the exact string "CC" selects CC. Any other value, including a missing key, falls
        // back to CA.
        val accountType = if(account == "CC") SDKAccountType.CC else SDKAccountType.CA
        val applicationCryptogram = dataPayment["applicationKey"] as String
        val cardData = dataPayment["cardBrand"] as Map<String,Any>
        // The card type follows the same pattern: "CREDIT" gives CREDIT, and anything else,
        // including a missing card_type, gives DEBIT.
        val cardType =  if (cardData["card_type"] == "CREDIT") SDKCardType.CREDIT else SDKCardType.DEBIT;
        val establishment =  dataPayment["establishment"] as Map<String,Any>
        val intermediary =  dataPayment["intermediary"] as Map<String,Any>
        // The value must be a boxed Int. A Long or Double with the same number fails the cast.
        val installment = dataPayment["installments"] as Int
        val paymentInstrucment = dataPayment["paymentPlan"] as String
        // fallbackEnabled is always false in the confirmation built below.
        val flagReversal = dataPayment["refNumber"] as String
        val terminalNumber = dataPayment["terminalId"] as String
        val voucherNumber =  dataPayment["ticketNumber"] as String
        // The confirmation always carries a fixed GMT-3:00 zone, whatever the device's own time
        // zone is.
        val date = TimeZone.getTimeZone("GMT-3:00")

        return SDKConfirmation.Sale(
                merchant = SDKMerchant(
                        id =merchant["merchant_id"] as String,
                        name =merchant["merchant_name"] as String,
                ),
                establishment = SDKEstablishment(
                        address = SDKAddress(
                                addressLine1 =establishment["address_line1"] as String,
                                addressLine2 =establishment["address_line2"] as String,
                                city =establishment["city"] as String,
                                countryCode =establishment["country_code"] as String,
                                postalCode =establishment["postal_code"] as String,
                                state =establishment["state"] as String
                        ),
                        businessCategoryCode =establishment["business_category_code"] as String,
                        docNumber =establishment["doc_number"] as String,
                        docType =establishment["doc_type"] as String,
                        email =establishment["email"] as String,
                        legalName =establishment["legal_name"] as String,
                        phoneNumber =establishment["phone_number"] as String,
                        tradeName =establishment["trade_name"] as String,
                        type = SDKEstablishment.Type.EndMerchant,
                        intermediary = SDKEstablishment (
                                address = SDKAddress(
                                        addressLine1 =intermediary["address_line1"] as String,
                                        addressLine2 =intermediary["address_line2"] as String,
                                        city =intermediary["city"] as String,
                                        countryCode =intermediary["country_code"] as String,
                                        postalCode =intermediary["postal_code"] as String,
                                        state =intermediary["state"] as String
                                ),
                                businessCategoryCode =intermediary["business_category_code"] as String,
                                docNumber =intermediary["doc_number"] as String,
                                docType =intermediary["doc_type"] as String,
                                email =intermediary["email"] as String,
                                legalName =intermediary["legal_name"] as String,
                                phoneNumber =intermediary["phone_number"] as String,
                                tradeName =intermediary["trade_name"] as String,
                                type = SDKEstablishment.Type.Intermediary
                        )
                ),
                ticketNumber = voucherNumber,
                installments = installment!!,
                fallbackEnabled = false,
                authToken = SDKAuthenticationToken(token = authenticateToken),
                timeZone = date,
                additionalCardData = SDKAdditionalCardData(
                        cardBrand = SDKCardBrand(brand = cardData["brand"] as String),
                        cardType = cardType!!,
                        null
                ),
                refNumber = flagReversal,
                paymentPlan = paymentInstrucment,
                accountType = accountType,
                applicationKey = applicationCryptogram,
                terminalId = terminalNumber,
        )
    }


    /**
     * Must be called only after handleTxState has stored a ConfirmTransaction.Sale state. Before
     * that, appStateSdk is uninitialized and reading it throws
     * UninitializedPropertyAccessException.
     */
    fun sendConfirmTransactionToSdk(dataPayment: HashMap<String, Any>) {
        val confirmationSale = createSaleConfirmation(dataPayment)
        // appStateSdk is only ever assigned a ConfirmTransaction.Sale in this class, so once it is
        // set this cast succeeds. The confirmation is built first, so a malformed map throws
        // before confirm is reached.
        val appState = appStateSdk as SDKTransactionState.ConfirmTransaction.Sale
        appState.confirm(confirmationSale )
    }


    // Hands back the scanned device with the given id, or the first scanned device if none matches
    private fun getDeviceFromList(id: String): SDKNormalDevice {
        // The id is looked up in deviceIds. Throws IndexOutOfBoundsException when no device has been
        // recorded since the last beginScanDevice().
        val index = this@SdkIxvazaInterface.deviceIds.indexOf(id)
        return this@SdkIxvazaInterface.deviceListSdk[if (index >= 0) index else 0]
    }


    /**
     * Turns a transaction error into a BEGIN and END pair of TrxStateModel with level 2, the error
     * flag true, and a fixed error name. base tells recoverable and non-recoverable errors apart.
     * An error type not listed in the when sends nothing.
     */
    private fun handleTxStateError(base: String,err: SDKTransactionError) {
        when(err){
            is  SDKTransactionError.InvalidDevice -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.InvalidDevice [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "INVALIDDEVICE")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "INVALIDDEVICE")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.ConnectionFailed -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.ConnectionFailed [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "CONNECTIONFAILED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "CONNECTIONFAILED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }

            is  SDKTransactionError.ReadModesNotSupported -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.ReadModesNotSupported [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "READMODESNOTSUPPORTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "READMODESNOTSUPPORTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.TransactionRejected -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.TransactionRejected [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "TRANSACTIONREJECTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "TRANSACTIONREJECTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }

            is  SDKTransactionError.ReadError -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.ReadError [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "READERROR")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "READERROR")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }

            is  SDKTransactionError.TransactionTimeout -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.TransactionTimeout [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "TRANSACTIONTIMEOUT")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "TRANSACTIONTIMEOUT")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }

            is  SDKTransactionError.CurrencyExponentNotSupported -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.CurrencyExponentNotSupported [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "CURRENCYEXPONENTNOTSUPPORTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "CURRENCYEXPONENTNOTSUPPORTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }

            is  SDKTransactionError.CardInsertion.MustRemoveCard -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.MustRemoveCard [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "MUSTREMOVECARD")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "MUSTREMOVECARD")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.CardInsertion.CardMustBeInserted -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.CardMustBeInserted [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "CARDMUSTBEINSERTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "CARDMUSTBEINSERTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.TransactionResult.Declined.Other -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.Declined.Other [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "DECLINED.OTHER")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "DECLINED.OTHER")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.TransactionResult.Declined.Online -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.Declined.Online [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "DECLINED.ONLINE")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "DECLINED.ONLINE")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.TransactionResult.Terminated -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.Terminated [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "TERMINATED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "TERMINATED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.Aborted -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.Aborted [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "ABORTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "ABORTED")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.InvalidParameter -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.InvalidParameter [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "INVALIDPARAMETER")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "INVALIDPARAMETER")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }

            is  SDKTransactionError.ConfigurationError -> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.ConfigurationError [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "CONFIGURATIONERROR")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "CONFIGURATIONERROR")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
            is  SDKTransactionError.InternalError-> {
                Log.d(LOG_TX_STATE, "SDKTransactionState.SDKTransactionError.InternalError [${err}]")
                var trxStateModel = TrxStateModel(base, 2,"BEGIN",true, "INTERNALERROR")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
                trxStateModel = TrxStateModel(base, 2,"END",true, "INTERNALERROR")
                appTrxStreamHandler.sendInfoTrx(trxStateModel)
            }
        }
    }

    /**
     * Runs for each transaction state the SDK reports. Each branch brackets its work between a
     * BEGIN and an END model named after the state. Read-config and device requests are answered
     * here from the values stored by payWithSdk, and the sale confirmation state is kept for
     * sendConfirmTransactionToSdk.
     */
    private fun handleTxState(state: SDKTransactionState) {
        Log.d(LOG_TX_STATE, "[${state}]")
        when(state){
                    is  SDKTransactionState.ReadConfigRequired -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.ReadConfigRequired[${state}]")
                        var trxStateModel = TrxStateModel("READCONFIGREQUIRED", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        // All three read modes are offered, and the card is declared not inserted.
                        val supportedCardTypes = setOf(SDKCardReadMode.Chip, SDKCardReadMode.Swipe, SDKCardReadMode.Nfc)
                        val cardInsertionStatus = SDKCardInsertionStatus.NotInserted
                        // The stored amount must be non-null, so payWithSdk must have run. The Int
                        // becomes a BigDecimal in ARS with no scaling: 1500 becomes BigDecimal
                        // 1500.
                        val amount = SDKTransactionTotals(SDKMoney(BigDecimal(appAmountSdk!!), SDKCurrency.ars()))
                        // The reader is given 60000 ms (60 seconds) to read a card.
                        val sdkConfig  = SDKReadConfig(
                                timeoutInMillis = 60000,
                                readModes = supportedCardTypes,
                                cardInsertionStatus = cardInsertionStatus,
                                transactionTotals = amount)
                        // The config is provided before the END model is sent, so the app sees END
                        // only after the SDK has its answer.
                        state.provideReadConfig(
                                config = sdkConfig
                        )
                        trxStateModel = TrxStateModel("READCONFIGREQUIRED", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }
                    is SDKTransactionState.DeviceRequired -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.DeviceRequired[${state}]")
                        var trxStateModel = TrxStateModel("DEVICEREQUIRED", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        // The stored device id must not be null. The device provided is the
                        // scanned one with that id, or the first one scanned if none matches.
                        val device = getDeviceFromList(appDeviceIdSdk!!)
                        // getDeviceFromList throws when no device has been recorded since the last
                        // beginScanDevice, so a scan that found devices must come before
                        // payWithSdk.
                        state.provideDevice(device)
                        trxStateModel = TrxStateModel("DEVICEREQUIRED", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)

                    }
                    is  SDKTransactionState.ConfirmTransaction.Sale -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.ConfirmTransaction.Sale[${state}]")
                        var trxStateModel = TrxStateModel("CONFIRMTRANSACTION_SALE", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)

                        // A null masked PAN or cardholder name is sent to the app as an empty
                        // string.
                        val maskedPan=state.cardData.maskedPan?: ""
                        val cardHolder = state.cardData.cardHolderName?: ""
                        val readMode = state.cardData.cardReadMode.name
                        val hasChip =state.cardData.hasChip
                        val cardDataInfo = CardDataModel(
                                cardHolder,
                                readMode,
                                maskedPan,
                                hasChip
                        )
                        // The state is stored before card data is sent, so an app that confirms in
                        // response to that card event finds appStateSdk already set.
                        appStateSdk= state
                        appCardDataStreamHandler.sendInfoCard(cardDataInfo)
                        trxStateModel = TrxStateModel("CONFIRMTRANSACTION_SALE", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        
                    }
                    is  SDKTransactionState.SelectEmvApp -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.SelectEmvApp[${state}]")
                        var trxStateModel = TrxStateModel("SELECTEMVAPP", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        trxStateModel = TrxStateModel("SELECTEMVAPP", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }
                    is SDKTransactionState.ConfirmTransaction.Refund -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.ConfirmTransaction.Refund[${state}]")
                        var trxStateModel = TrxStateModel("CONFIRMTRANSACTION_REFUND", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        trxStateModel = TrxStateModel("CONFIRMTRANSACTION_REFUND", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }
                    is SDKTransactionState.ConfirmTransaction.Cancel-> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.ConfirmTransaction.Cancel[${state}]")
                        var trxStateModel = TrxStateModel("CONFIRMTRANSACTION_CANCEL", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        trxStateModel = TrxStateModel("CONFIRMTRANSACTION_CANCEL", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }
                    is SDKTransactionState.RecoverableError -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.RecoverableError[${state}]")
                        // A recoverable error is only reported. No retry or other action is taken
                        // here.
                        handleTxStateError("RECOVERABLE_ERROR",state.error)

                    }
                    is SDKTransactionState.NonRecoverableError -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.NonRecoverableError[${state}]")
                        // A non-recoverable error is also only reported. currentTxFlag stays set,
                        // so trxAbort still returns true and calls abort on this transaction
                        // afterwards.
                        handleTxStateError("NONRECOVERABLE_ERROR",state.error)
                    }

                    is SDKTransactionState.TransactionApproved.Sale -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.TransactionApproved.Sale [${state}]")
                        var trxStateModel = TrxStateModel("TRANSACTIONAPPROVED_SALE", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        trxStateModel = TrxStateModel("TRANSACTIONAPPROVED_SALE", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }

                    is SDKTransactionState.TransactionApproved.Refund -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.TransactionApproved.Refund[${state}]")
                        var trxStateModel = TrxStateModel("TRANSACTIONAPPROVED.REFUND", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        trxStateModel = TrxStateModel("TRANSACTIONAPPROVED.REFUND", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }
                    is SDKTransactionState.TransactionApproved.Cancel -> {
                        Log.d(LOG_TX_STATE, "SDKTransactionState.TransactionApproved.Cancel[${state}]")
                        var trxStateModel = TrxStateModel("TRANSACTIONAPPROVED_CANCEL", 2,"BEGIN")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                        trxStateModel = TrxStateModel("TRANSACTIONAPPROVED_CANCEL", 2,"END")
                        appTrxStreamHandler.sendInfoTrx(trxStateModel)
                    }
        }
    }
}

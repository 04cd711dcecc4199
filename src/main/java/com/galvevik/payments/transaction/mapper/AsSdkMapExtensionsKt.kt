/*
 * Converts values in both directions between the public SDK model types and the internal
 * transaction, reader and gateway model types, using top-level extension functions. Inbound
 * mappers turn SDK input into the internal types the card transaction and reader code run on:
 * confirmations, read configs, totals, devices and file references. Outbound mappers turn internal
 * states, reader statuses, card data, errors and responses into SDK types. The two state mappers
 * wrap each internal state's action methods in SDK callback lambdas, so a caller's callback first
 * runs an inbound mapper on its argument and then calls back into the internal state. Nested
 * values such as establishments, money and taxes are handled by recursing through the smaller
 * mappers here, and several mappers throw on values that have no counterpart.
 */
package com.galvevik.payments.transaction.mapper

import com.ixvaza.cps.apiclient.core.AuthToken
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.AccountType
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.TransactionType
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.reader.BatteryInfo
import com.ixvaza.cps.model.model.transaction.reader.CardInsertionStatus
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.payments.transaction.model.AdditionalCardData
import com.ixvaza.payments.transaction.model.CardBrand
import com.ixvaza.payments.transaction.model.CardType
import com.ixvaza.payments.transaction.model.Tax
import com.ixvaza.payments.transaction.model.Taxes
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.gateway.GwAddress
import com.ixvaza.payments.transaction.model.gateway.GwEstablishment
import com.ixvaza.payments.transaction.model.gateway.GwMerchant
import com.ixvaza.payments.transaction.model.transaction.CancelResponseData
import com.ixvaza.payments.transaction.model.transaction.PaymentResponseData
import com.ixvaza.payments.transaction.model.transaction.RefundResponseData
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionError
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorError
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorState
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.card.Bin
import com.ixvaza.reader.model.card.EmvAppIndexed
import com.ixvaza.reader.model.card.EmvAppSelected
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.reader.ReaderTransactionRequest
import com.galvevik.payments.transaction.mapper.modelPrivate.SDKNormalDevice
import com.galvevik.payments.transaction.mapper.modelPrivate.SDKNormalDeviceConnectionStrength
import com.galvevik.payments.transaction.mapper.modelPrivate.SDKNormalDeviceId
import com.galvevik.payments.transaction.model.SDKAccountType
import com.galvevik.payments.transaction.model.SDKAddress
import com.galvevik.payments.transaction.model.SDKAuthenticationToken
import com.galvevik.payments.transaction.model.SDKBin
import com.galvevik.payments.transaction.model.SDKCancelData
import com.galvevik.payments.transaction.model.SDKConfirmation
import com.galvevik.payments.transaction.model.SDKCurrency
import com.galvevik.payments.transaction.model.SDKEstablishment
import com.galvevik.payments.transaction.model.SDKMerchant
import com.galvevik.payments.transaction.model.SDKMoney
import com.galvevik.payments.transaction.model.SDKPaymentData
import com.galvevik.payments.transaction.model.SDKReaderInfo
import com.galvevik.payments.transaction.model.SDKReaderModel
import com.galvevik.payments.transaction.model.SDKRefundData
import com.galvevik.payments.transaction.model.SDKTax
import com.galvevik.payments.transaction.model.SDKTaxes
import com.galvevik.payments.transaction.model.SDKTransactionData
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.SDKTransactionTotals
import com.galvevik.payments.transaction.model.SDKTransactionType
import com.galvevik.payments.transaction.model.io.SDKFileWrapper
import com.galvevik.payments.transaction.model.reader.SDKCardInsertionStatus
import com.galvevik.payments.transaction.model.reader.SDKCardReadMode
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKDeviceConnectionStrength
import com.galvevik.payments.transaction.model.reader.SDKDeviceId
import com.galvevik.payments.transaction.model.reader.SDKDeviceType
import com.galvevik.payments.transaction.model.reader.SDKReadConfig
import com.galvevik.payments.transaction.model.reader.SDKReaderState
import com.galvevik.payments.transaction.model.reader.card.SDKAdditionalCardData
import com.galvevik.payments.transaction.model.reader.card.SDKCardBrand
import com.galvevik.payments.transaction.model.reader.card.SDKCardType
import com.galvevik.payments.transaction.model.reader.card.SDKCvmResult
import com.galvevik.payments.transaction.model.reader.card.SDKEmvApp
import com.galvevik.payments.transaction.model.reader.card.SDKEmvAppIndexed
import com.galvevik.payments.transaction.model.reader.card.SDKEmvAppSelected
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorError
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener

/**
 * A Taxes value that is not a Total is cast to BreakDown, so any other Taxes subtype would throw
 * ClassCastException here. Only asSDKTransactionTotals calls this.
 */
private fun Taxes.asSdkTaxes(): SDKTaxes {
    return if (this is Taxes.Total) {
        this.asSdkTaxesTotal()
    } else {
        (this as Taxes.BreakDown).asSdkTaxesBreakDown()
    }
}

/**
 * Any SDKAccountType other than CC and CA falls through to AccountType.CC, so an unmatched value
 * is reported as CC and does not fail. The confirmation mappers call this only when accountType is
 * non-null.
 */
fun SDKAccountType.asAccountType() = when (this) {
    SDKAccountType.CC -> AccountType.CC
    SDKAccountType.CA -> AccountType.CA
    else -> AccountType.CC
}

/**
 * The brand and type go through asCardBrand and asCardType, and the CVV is passed through
 * unchanged.
 */
fun SDKAdditionalCardData.asAdditionalCardData() = AdditionalCardData(
    cardBrand = cardBrand.asCardBrand(), cardType = cardType.asCardType(), cvv = this.cvv
)

/**
 * This is the reverse of asAdditionalCardData. The brand goes through the nullable-receiver
 * asSdkCardBrand, so a missing brand becomes an empty brand string instead of null. The
 * approved-state confirmation mappers use this.
 */
fun AdditionalCardData.asAdkAdditionalCardData(): SDKAdditionalCardData {
    return SDKAdditionalCardData(
        cardBrand = this.cardBrand.asSdkCardBrand(),
        cardType = cardType.asSdkCardType(),
        cvv = this.cvv
    )
}

/**
 * The SDK token holds only the token string, so every converted token is given the Bearer type.
 * The reverse, asSdkAuthToken, carries only the string back.
 */
fun SDKAuthenticationToken.asAuthToken() = AuthToken(
    this.token, AuthToken.Type.Bearer
)

/**
 * The amount is passed as is, and the currency is rebuilt from the SDK currency's numeric code,
 * symbol and exponent. The exponent goes through asExponent, which knows only ZERO and TWO.
 */
fun SDKMoney.asBigDecimalMoney(): BigDecimalMoney = BigDecimalMoney(
    amount = this.amount, currency = MaterialCurrency(
        numericCode = this.currency.numericCode,
        symbol = currency.symbol,
        exponent = currency.exponent.asExponent()
    )
)

fun SDKBin.asBin(): Bin = Bin(
    aBin = this.aBin
)

/**
 * Each SDK BIN is converted in list order, and an empty list gives an empty list.
 */
fun List<SDKBin>.asBinListToForcePin(): List<Bin> = this.map { it.asBin() }

fun SDKCardBrand.asCardBrand() = CardBrand(
    brand = this.brand
)

/**
 * The when has no else, so a new SDKCardInsertionStatus value fails to compile here instead of
 * silently mapping to a default.
 */
fun SDKCardInsertionStatus.asCardInsertionStatus(): CardInsertionStatus{
    return when(this){
        SDKCardInsertionStatus.Inserted -> CardInsertionStatus.Inserted
        SDKCardInsertionStatus.NotInserted -> CardInsertionStatus.NotInserted
        SDKCardInsertionStatus.Any -> CardInsertionStatus.Any
    }
}

/**
 * The when is exhaustive with no else. asSdkReadMode is the reverse mapping and must be kept in
 * step with this one.
 */
fun SDKCardReadMode.asCardReadMode(): CardReadMode {
    return when (this) {
        SDKCardReadMode.Swipe -> CardReadMode.Swipe
        SDKCardReadMode.Chip -> CardReadMode.Chip
        SDKCardReadMode.Nfc -> CardReadMode.Nfc
    }
}

/**
 * The confirmFn of ConfirmTransaction.Sale in asSdkTransactionState calls this on the caller's SDK
 * confirmation before passing the result to the internal confirm. The merchant is always mapped as
 * an Aggregator (see asGwMerchant), and accountType is converted only when present, otherwise it
 * stays null.
 */
fun SDKConfirmation.Sale.asCardTransactionConfirmation(): CardTransactionConfirmation.Sale =
    CardTransactionConfirmation.Sale(
        merchant = merchant.asGwMerchant(),
        establishment = establishment.asGwEstablishment(),
        ticketNumber = this.ticketNumber,
        terminalId = this.terminalId,
        fallbackEnabled = this.fallbackEnabled,
        refNumber = this.refNumber,
        additionalCardData = this.additionalCardData.asAdditionalCardData(),
        timeZone = this.timeZone,
        installments = this.installments,
        paymentPlan = this.paymentPlan,
        authToken = this.authToken.asAuthToken(),
        externalData = externalData,
        updatedAmount = this.updatedAmount,
        accountType = this.accountType?.asAccountType(),
        applicationKey = this.applicationKey
    )

/**
 * These arguments are positional, so their order must match the CardTransactionConfirmation.Cancel
 * constructor. Here parentRefNumber comes before authToken and timeZone comes after it. A reorder
 * could swap arguments of matching types without a compile error.
 */
fun SDKConfirmation.Cancel.asCardTransactionConfirmation(): CardTransactionConfirmation.Cancel =
    CardTransactionConfirmation.Cancel(
        merchant.asGwMerchant(),
        establishment.asGwEstablishment(),
        ticketNumber,
        terminalId,
        fallbackEnabled,
        refNumber,
        additionalCardData.asAdditionalCardData(),
        parentRefNumber,
        authToken.asAuthToken(),
        timeZone,
        externalData,
        accountType?.asAccountType(),
        applicationKey
    )

/**
 * These arguments are also positional, but timeZone comes before parentRefNumber here, the reverse
 * of the Cancel mapping. Each mapping must follow its own constructor's parameter order.
 */
fun SDKConfirmation.Refund.asCardTransactionConfirmation(): CardTransactionConfirmation.Refund =
    CardTransactionConfirmation.Refund(
        merchant.asGwMerchant(),
        establishment.asGwEstablishment(),
        ticketNumber,
        terminalId,
        fallbackEnabled,
        refNumber,
        additionalCardData.asAdditionalCardData(),
        timeZone,
        parentRefNumber,
        authToken.asAuthToken(),
        externalData,
        accountType?.asAccountType(),
        applicationKey
    )

/**
 * Both sides have exactly DEBIT and CREDIT. asSdkCardType is the mirror mapping.
 */
fun SDKCardType.asCardType(): CardType {
    return when (this) {
        SDKCardType.DEBIT -> CardType.DEBIT
        SDKCardType.CREDIT -> CardType.CREDIT
    }
}

/**
 * The value is unwrapped by casting to SDKNormalDeviceConnectionStrength. Any other implementation
 * of SDKDeviceConnectionStrength throws ClassCastException.
 */
fun SDKDeviceConnectionStrength.asDeviceConnectionStrength(): DeviceConnectionStrength =
    (this as SDKNormalDeviceConnectionStrength).strength

/**
 * This casts to SDKNormalDeviceId and returns the internal id it holds. Any other SDKDeviceId
 * implementation throws ClassCastException.
 */
fun SDKDeviceId.asDeviceId(): DeviceId = (this as SDKNormalDeviceId).id

/**
 * Three types map by name. Every other SDKDeviceType, including its Unknown value, becomes
 * DeviceType.Unknown, so nothing fails here.
 */
fun SDKDeviceType.asDeviceType() =
    when (this) {
        SDKDeviceType.Qpos -> DeviceType.Qpos
        SDKDeviceType.AlbeLor -> DeviceType.AlbeLor
        SDKDeviceType.SmartPos -> DeviceType.SmartPos
        else -> DeviceType.Unknown
    }

/**
 * A new internal EmvApp is built from the SDK app's app, appName and (for indexed apps) index.
 * selectEmvAppFn uses this to hand the caller's choice back to the internal state. Any SDKEmvApp
 * that is neither indexed nor selected throws RuntimeException.
 */
fun SDKEmvApp.asEmvApp(): EmvApp =
    when (this) {
        is SDKEmvAppIndexed -> EmvAppIndexed(
            app = this.app, mAppName = this.appName, index = this.index
        )
        is SDKEmvAppSelected -> EmvAppSelected(app = this.app, mAppName = this.appName)
        else -> throw RuntimeException("Unable to map $this to EmvApp")
    }

/**
 * Only exponents ZERO and TWO exist. The when is exhaustive, so adding an exponent on the SDK side
 * forces a branch here.
 */
fun SDKCurrency.SDKExponent.asExponent() = when (this) {
    SDKCurrency.SDKExponent.ZERO -> MaterialCurrency.Exponent.ZERO
    SDKCurrency.SDKExponent.TWO -> MaterialCurrency.Exponent.TWO
}

/**
 * Each call creates a new FileWrapperFactory from the wrapper's context. Asset entries are
 * resolved by name through getAssetFileWrapper, and File entries by path through
 * getExternalFileWrapper.
 */
fun SDKFileWrapper.asFileWrapper(): FileWrapper =
    FileWrapperFactory(context).let { factory ->
        when (this) {
            is SDKFileWrapper.Asset -> factory.getAssetFileWrapper(name)
            is SDKFileWrapper.File -> factory.getExternalFileWrapper(path)
        }
    }

/**
 * Each address field is copied as is. asSdkAddress is the mirror mapping.
 */
fun SDKAddress.asGwAddress() =
    GwAddress(
        addressLine1 = addressLine1,
        addressLine2 = addressLine2,
        city = city,
        countryCode = countryCode,
        postalCode = postalCode,
        state = state
    )

/**
 * The function recurses on intermediary, so a chain is converted to its full depth. For example,
 * an end merchant whose intermediary has no intermediary yields two nested GwEstablishment
 * objects. A null address or intermediary stays null.
 */
fun SDKEstablishment.asGwEstablishment(): GwEstablishment =
    GwEstablishment(
        address = address?.asGwAddress(),
        businessCategoryCode = businessCategoryCode,
        docNumber = docNumber,
        docType = docType,
        email = email,
        legalName = legalName,
        phoneNumber = phoneNumber,
        tradeName = tradeName,
        establishmentType = type.asGwEstablishmentType(),
        intermediary = intermediary?.asGwEstablishment()
    )

/**
 * Both establishment types map one to one, and the exhaustive when forces a branch for any new
 * type.
 */
fun SDKEstablishment.Type.asGwEstablishmentType(): GwEstablishment.Type {
    return when (this) {
        SDKEstablishment.Type.EndMerchant -> GwEstablishment.Type.EndMerchant
        SDKEstablishment.Type.Intermediary -> GwEstablishment.Type.Intermediary
    }
}

/**
 * The merchant type is always set to Aggregator, whatever the caller sent. Only id and name come
 * from the SDK merchant.
 */
fun SDKMerchant.asGwMerchant() = GwMerchant(
    id = this.id, type = GwMerchant.Type.Aggregator, name = this.name
)

/**
 * Read modes are mapped and collected into a Set, so duplicates collapse; for example Chip, Chip,
 * Nfc gives Chip and Nfc. The totals go through asTransactionTotals, which also converts the
 * taxes.
 */
fun SDKReadConfig.asReadConfig() = ReadConfig(
    timeoutInMillis = timeoutInMillis,
    readModes = readModes.map { it.asCardReadMode() }.toSet(),
    cardInsertionStatus = cardInsertionStatus.asCardInsertionStatus(),
    transactionTotals = transactionTotals.asTransactionTotals()
)

fun SDKReaderInfo.asReaderInfo() = ReaderInfo(
    id = id,
    firmware = firmware,
    serial = serial,
    hardwareVersion = hardwareVersion,
    model = model.asReaderModel(),
    batteryInfo = if (batteryPercentage != null && isCharging != null) BatteryInfo(
        percentage = batteryPercentage.toDouble(), isCharging = isCharging
    ) else null
)

/**
 * Each of the five SDK models maps to exactly one internal model, with no else branch.
 */
fun SDKReaderModel.asReaderModel(): ReaderModel {
    return when (this) {
        SDKReaderModel.QposBt -> ReaderModel.DspreadQposBt
        SDKReaderModel.QposMini -> ReaderModel.DspreadQposMini
        SDKReaderModel.QposCute -> ReaderModel.DspreadQposCute
        SDKReaderModel.AlbeLor -> ReaderModel.DspreadAlbeLor
        SDKReaderModel.SmartPos -> ReaderModel.UrovoSmartPos
    }
}

/**
 * Internal models outside these five throw IllegalStateException. The exception escapes through
 * asSdkReaderInfo and asSdkReaderState whenever a connected reader of that model is reported.
 */
fun ReaderModel.asSDKReaderModel(): SDKReaderModel {
    return when (this) {
        ReaderModel.DspreadQposBt -> SDKReaderModel.QposBt
        ReaderModel.DspreadQposMini -> SDKReaderModel.QposMini
        ReaderModel.DspreadQposCute -> SDKReaderModel.QposCute
        ReaderModel.DspreadAlbeLor -> SDKReaderModel.AlbeLor
        ReaderModel.UrovoSmartPos -> SDKReaderModel.SmartPos
        else -> throw IllegalStateException("Reader not supported")
    }
}

/**
 * Net and taxes are always converted, and a null tip stays null.
 */
fun TransactionTotal.asSDKTransactionTotals() = SDKTransactionTotals(
    net = this.net.asSdkMoney(), taxes = this.taxes.asSdkTaxes(), tip = this.tip?.asSdkMoney()
)

fun GwAddress.asSdkAddress() = SDKAddress(
    addressLine1 = addressLine1,
    addressLine2 = addressLine2,
    city = city,
    countryCode = countryCode,
    postalCode = postalCode,
    state = state
)

/**
 * Only the token string is carried over, and the token type is dropped.
 */
fun AuthToken.asSdkAuthToken() = SDKAuthenticationToken( token = this.token )

/**
 * Used for TransactionApproved.Cancel. The internal isFallback flag becomes fallbackEnabled, and
 * the card data goes through asAdkAdditionalCardData.
 */
fun CardTransactionConfirmation.Cancel.asSdkCancelConfirmation(): SDKConfirmation.Cancel =
    SDKConfirmation.Cancel(
        merchant = this.merchant.asSdkMerchant(),
        establishment = this.establishment.asSdkEstablishment(),
        ticketNumber = this.ticketNumber,
        terminalId = this.terminalId,
        fallbackEnabled = this.isFallback,
        refNumber = this.refNumber,
        additionalCardData = this.additionalCardData.asAdkAdditionalCardData(),
        parentRefNumber = this.parentRefNumber,
        authToken = authToken.asSdkAuthToken(),
        timeZone = this.timeZone,
        externalData = this.externalData,
        applicationKey = this.applicationKey
    )

/**
 * Only the authorization code is carried into the SDK cancel data.
 */
fun CancelResponseData.asSdkCancelData() = SDKCancelData(
    authorizationCode = authorizationCode
)

/**
 * The receiver is nullable, so a null CardBrand, or a null brand inside it, gives an empty brand
 * string and never a null.
 */
fun CardBrand?.asSdkCardBrand() = SDKCardBrand( brand = this?.brand ?: "" )

fun CardType.asSdkCardType(): SDKCardType {
    return when (this) {
        CardType.DEBIT -> SDKCardType.DEBIT
        CardType.CREDIT -> SDKCardType.CREDIT
    }
}

/**
 * UNKNOWN throws IllegalStateException. asSdkTransactionCard filters UNKNOWN out before calling
 * this, so that path cannot throw. CONFIRMATION_CODE_VERIFIED is reported as PIN.
 */
fun CvmResult.asSdkCvmResult() = when (this) {
    CvmResult.NO_CVM -> SDKCvmResult.NO_CVM
    CvmResult.PIN -> SDKCvmResult.PIN
    CvmResult.SIGNATURE -> SDKCvmResult.SIGNATURE
    CvmResult.UNKNOWN -> throw IllegalStateException("Unknown CVM")
    CvmResult.CONFIRMATION_CODE_VERIFIED -> SDKCvmResult.PIN
}

/**
 * The internal device itself is passed to SDKNormalDevice instead of being converted field by
 * field. The state callbacks go back the other way through mapper.asDevice.
 */
fun Device.asSdkDevice(): SDKDevice = SDKNormalDevice(this)

/**
 * Mirror of asDeviceType. Every internal type outside the three known ones becomes
 * SDKDeviceType.Unknown.
 */
fun DeviceType.asSdkDeviceType() =
    when (this) {
        DeviceType.Qpos -> SDKDeviceType.Qpos
        DeviceType.AlbeLor -> SDKDeviceType.AlbeLor
        DeviceType.SmartPos -> SDKDeviceType.SmartPos
        else -> SDKDeviceType.Unknown
    }

/**
 * The internal app object itself is placed in the SDK type. asEmvApp, in contrast, builds a new
 * internal app from the SDK fields. Any other EmvApp subtype throws RuntimeException.
 */
fun EmvApp.asSdkEmvApp(): SDKEmvApp =
    when (this) {
        is EmvAppIndexed -> SDKEmvAppIndexed(emvApp = this)
        is EmvAppSelected -> SDKEmvAppSelected(emvApp = this)
        else -> throw RuntimeException("Unable to map $this to SDKEmvApp")
    }

/**
 * The when has no else, so every scanner error type must have a branch. PermissionNotGiven keeps
 * its list of needed permissions.
 */
fun ScannerResult.ErrorType.asSdkErrorType(): SDKScannerResultListener.ErrorType =
    when (this) {
        is ScannerResult.ErrorType.BluetoothNotAvailable -> SDKScannerResultListener.ErrorType.BluetoothNotAvailable
        is ScannerResult.ErrorType.PermissionNotGiven -> SDKScannerResultListener.ErrorType.PermissionNotGiven(
            this.listPermissionNeeded
        )
        is ScannerResult.ErrorType.LocationIsOff -> SDKScannerResultListener.ErrorType.LocationIsOff
        is ScannerResult.ErrorType.BluetoothIsOff -> SDKScannerResultListener.ErrorType.BluetoothIsOff
    }

/**
 * Mirror of asGwEstablishment. It recurses through intermediary, and a null address or
 * intermediary stays null.
 */
fun GwEstablishment.asSdkEstablishment(): SDKEstablishment = SDKEstablishment(
    address = address?.asSdkAddress(),
    businessCategoryCode = businessCategoryCode,
    docNumber = docNumber,
    docType = docType,
    email = email,
    legalName = legalName,
    phoneNumber = phoneNumber,
    tradeName = tradeName,
    type = establishmentType.asSdkEstablishmentType(),
    intermediary = intermediary?.asSdkEstablishment()
)

fun GwEstablishment.Type.asSdkEstablishmentType(): SDKEstablishment.Type =
    when (this) {
        GwEstablishment.Type.EndMerchant -> SDKEstablishment.Type.EndMerchant
        GwEstablishment.Type.Intermediary -> SDKEstablishment.Type.Intermediary
    }

/**
 * The merchant type is dropped, and asGwMerchant restores it as Aggregator, so a round trip always
 * ends with an Aggregator merchant.
 */
fun GwMerchant.asSdkMerchant() = SDKMerchant(
    id = this.id, name = this.name
)

/**
 * The amount comes from moneyAmount, and the currency fields from the currency's code, English
 * name and symbol. No exponent is carried into the SDK money.
 */
fun BigDecimalMoney.asSdkMoney() = SDKMoney(
    amount = this.moneyAmount,
    currencyNumericCode = this.currency.code,
    currencyAlphabeticCode = this.currency.name_en,
    currencySymbol = this.currency.symbol
)

fun CardReadMode.asSdkReadMode(): SDKCardReadMode =
    when (this) {
        CardReadMode.Nfc -> SDKCardReadMode.Nfc
        CardReadMode.Chip -> SDKCardReadMode.Chip
        CardReadMode.Swipe -> SDKCardReadMode.Swipe
    }

/**
 * Each CardReadMode value is tested against the request, and the modes it has are collected. The
 * result follows the order of CardReadMode.values(), and it is an empty set when the request has
 * no modes.
 */
fun ReaderTransactionRequest.asSdkReadModes(): Set<SDKCardReadMode> {
    val readModes = mutableSetOf<SDKCardReadMode>()
    for (readMode in CardReadMode.values()) {
        if (hasReadMode(readMode)) {
            readModes.add(readMode.asSdkReadMode())
        }
    }
    return readModes
}

/**
 * ConfigurationError and InvalidConfiguration keep their message, and the object errors map one to
 * one. There is no else, so every new error needs a branch.
 */
fun ReaderConfiguratorError.asSdkReaderConfiguratorError(): SDKReaderConfiguratorError =
    when (this) {
        is ReaderConfiguratorError.ConfigurationError -> SDKReaderConfiguratorError.ConfigurationError(
            message
        )
        is ReaderConfiguratorError.InvalidConfiguration -> SDKReaderConfiguratorError.InvalidConfiguration(
            message
        )
        ReaderConfiguratorError.Aborted -> SDKReaderConfiguratorError.Aborted
        ReaderConfiguratorError.ConnectionFailed -> SDKReaderConfiguratorError.ConnectionFailed
        ReaderConfiguratorError.InternalError -> SDKReaderConfiguratorError.InternalError
        ReaderConfiguratorError.InvalidDevice -> SDKReaderConfiguratorError.InvalidDevice
    }

/**
 * Each state that waits on the caller gets a lambda that calls the internal state's own method, so
 * the SDK callback drives the internal configurator. DeviceRequired converts the SDK device
 * through mapper.asDevice before provideDevice. ConfigurationRequired passes the files unchanged,
 * and RecoverableError's recoverFn calls recover. isAborted is copied as is.
 * ConfigurationCompleted and NonRecoverableError carry no callback.
 */
fun ReaderConfiguratorState.asSdkReaderConfiguratorState(
    mapper: SDKDeviceMapperCollection
): SDKReaderConfiguratorState =
    when (this) {
        is ReaderConfiguratorState.ConfigurationCompleted -> SDKReaderConfiguratorState.ConfigurationCompleted
        is ReaderConfiguratorState.ConfigurationRequired -> SDKReaderConfiguratorState.ConfigurationRequired(
            isAborted = isAborted,
            provideConfigurationFn = { configFiles -> provideConfiguration(configFiles) }
        )
        is ReaderConfiguratorState.DeviceRequired -> SDKReaderConfiguratorState.DeviceRequired(
            isAborted = isAborted,
            provideDeviceFn = { device -> provideDevice(mapper.asDevice(device)) }
        )
        is ReaderConfiguratorState.NonRecoverableError ->
            SDKReaderConfiguratorState.NonRecoverableError(
                error = error.asSdkReaderConfiguratorError()
            )
        is ReaderConfiguratorState.RecoverableError -> SDKReaderConfiguratorState.RecoverableError(
            isAborted = isAborted,
            error = error.asSdkReaderConfiguratorError(),
            recoverFn = { recover() }
        )
    }

/**
 * Both battery fields are null when batteryInfo is null. The model conversion throws for reader
 * models the SDK does not support.
 */
fun ReaderInfo.asSdkReaderInfo() = SDKReaderInfo(
    id = id,
    firmware = firmware,
    serial = serial,
    hardwareVersion = hardwareVersion,
    model = model.asSDKReaderModel(),
    batteryPercentage = batteryInfo?.percentage,
    isCharging = batteryInfo?.isCharging
)

/**
 * PreparedForProcessing is reported as Idle, so SDK callers cannot tell the two apart. Every
 * Connected state converts readerInfo, which throws for unsupported models. Connecting carries
 * only the device, and WaitingForCard adds its read modes through asSdkReadModes.
 */
fun ReaderStatus.asSdkReaderState(): SDKReaderState {
    return when (this) {
        ReaderStatus.NotConnected -> SDKReaderState.NotConnected
        is ReaderStatus.Connected.Idle -> SDKReaderState.Connected.Idle(
            device = device.asSdkDevice(), readerInfo = readerInfo.asSdkReaderInfo()
        )
        is ReaderStatus.Connected.PreparedForProcessing -> SDKReaderState.Connected.Idle(
            device = device.asSdkDevice(), readerInfo = readerInfo.asSdkReaderInfo()
        )
        is ReaderStatus.Connected.UpdatingConfiguration -> SDKReaderState.Connected.UpdatingConfiguration(
            device = device.asSdkDevice(), readerInfo = readerInfo.asSdkReaderInfo()
        )
        is ReaderStatus.Connected.WaitingForCard -> SDKReaderState.Connected.WaitingForCard(
            device = device.asSdkDevice(),
            readerInfo = readerInfo.asSdkReaderInfo(),
            readCardModes = readerTransactionRequest.asSdkReadModes()
        )
        is ReaderStatus.Connected.Processing.Pin -> SDKReaderState.Connected.Processing.Pin(
            device = device.asSdkDevice(),
            readerInfo = readerInfo.asSdkReaderInfo(),
            cardReadMode = cardReadMode.asSdkReadMode()
        )
        is ReaderStatus.Connected.Processing.Card -> SDKReaderState.Connected.Processing.Card(
            device = device.asSdkDevice(),
            readerInfo = readerInfo.asSdkReaderInfo(),
            cardReadMode = cardReadMode.asSdkReadMode()
        )
        is ReaderStatus.Connecting -> SDKReaderState.Connecting(device = device.asSdkDevice())
    }
}

/**
 * Each decline reason maps one to one, and the exhaustive when forces a branch for any new reason.
 */
fun CardTransactionError.TransactionResult.Declined.Other.Reason.asSdkReason() =
    when (this) {
        CardTransactionError.TransactionResult.Declined.Other.Reason.InvalidData -> SDKTransactionError.TransactionResult.Declined.Other.Reason.InvalidData
        CardTransactionError.TransactionResult.Declined.Other.Reason.NfcTryAgain -> SDKTransactionError.TransactionResult.Declined.Other.Reason.NfcTryAgain
        CardTransactionError.TransactionResult.Declined.Other.Reason.Unauthorized -> SDKTransactionError.TransactionResult.Declined.Other.Reason.Unauthorized
        CardTransactionError.TransactionResult.Declined.Other.Reason.ServerError -> SDKTransactionError.TransactionResult.Declined.Other.Reason.ServerError
        CardTransactionError.TransactionResult.Declined.Other.Reason.DoFallback -> SDKTransactionError.TransactionResult.Declined.Other.Reason.DoFallback
        CardTransactionError.TransactionResult.Declined.Other.Reason.UnableToGoOnline -> SDKTransactionError.TransactionResult.Declined.Other.Reason.UnableToGoOnline
        CardTransactionError.TransactionResult.Declined.Other.Reason.OfflineDeclined -> SDKTransactionError.TransactionResult.Declined.Other.Reason.OfflineDeclined
        CardTransactionError.TransactionResult.Declined.Other.Reason.EmvCardBlocked -> SDKTransactionError.TransactionResult.Declined.Other.Reason.EmvCardBlocked
    }


/**
 * Used for TransactionApproved.Refund. isFallback becomes fallbackEnabled, and the auth token
 * keeps only its string.
 */
fun CardTransactionConfirmation.Refund.asSdkRefundConfirmation(): SDKConfirmation.Refund =
    SDKConfirmation.Refund(
        merchant = this.merchant.asSdkMerchant(),
        establishment = this.establishment.asSdkEstablishment(),
        ticketNumber = this.ticketNumber,
        terminalId = this.terminalId,
        fallbackEnabled = this.isFallback,
        refNumber = this.refNumber,
        additionalCardData = this.additionalCardData.asAdkAdditionalCardData(),
        timeZone = this.timeZone,
        parentRefNumber = parentRefNumber,
        authToken = authToken.asSdkAuthToken(),
        externalData = externalData,
        applicationKey = applicationKey
    )

/**
 * Only the authorization code is carried into the SDK refund data.
 */
fun RefundResponseData.asSdkRefundData() = SDKRefundData(
    authorizationCode = authorizationCode
)

fun CardTransactionConfirmation.Sale.asSdkSaleConfirmation(): SDKConfirmation.Sale =
    SDKConfirmation.Sale(
        merchant = this.merchant.asSdkMerchant(),
        establishment = this.establishment.asSdkEstablishment(),
        ticketNumber = this.ticketNumber,
        terminalId = this.terminalId,
        fallbackEnabled = this.isFallback,
        refNumber = this.refNumber,
        additionalCardData = this.additionalCardData.asAdkAdditionalCardData(),
        timeZone = this.timeZone,
        installments = this.installments,
        paymentPlan = this.paymentPlan,
        authToken = authToken.asSdkAuthToken(),
        externalData = externalData,
        updatedAmount = updatedAmount,
        applicationKey = applicationKey
    )

/**
 * Only the authorization code is carried into the SDK payment data.
 */
fun PaymentResponseData.asSdkSaleData() = SDKPaymentData(
    authorizationCode = authorizationCode
)

/**
 * emvApp is null when either emvAppData or its app is null. A CVM result of UNKNOWN has no SDK
 * form, so cvmResult is null for that card.
 */
fun TransactionCard.asSdkTransactionCard(): SDKTransactionCard =
    when (this) {
        is TransactionCard.Emv ->
            SDKTransactionCard.Emv(
                cardReadMode = mode.asSdkReadMode(),
                cardHolderName = cardHolderName,
                maskedPan = maskedPan,
                emvApp = emvAppData?.app?.asSdkEmvApp(),
                cvmResult = cvmResult?.takeIf { it != CvmResult.UNKNOWN }?.asSdkCvmResult()
            )
        is TransactionCard.Magnetic -> SDKTransactionCard.Magnetic(
            cardHolderName = cardHolderName,
            maskedPan = maskedPan,
            serviceCode = serviceCode,
            pinProvided = pinData != null
        )
    }

/**
 * Only the transaction type is carried into the SDK transaction data.
 */
fun TransactionData.asSdkTransactionData() = SDKTransactionData(
    type = type.asSdkTransactionType()
)

/**
 * Declined.Online passes code, processorCode and message positionally, and Declined.Other converts
 * its reason through asSdkReason. The remaining errors are objects mapped by name, and the when
 * needs no else.
 */
fun CardTransactionError.asSdkTransactionError(): SDKTransactionError = when (this) {
    is CardTransactionError.TransactionResult.Declined.Online -> SDKTransactionError.TransactionResult.Declined.Online(
        this.code, this.processorCode, this.message
    )
    is CardTransactionError.TransactionResult.Declined.Other -> SDKTransactionError.TransactionResult.Declined.Other(
        reason.asSdkReason(),
        message
    )
    is CardTransactionError.InvalidParameter -> SDKTransactionError.InvalidParameter(message)
    is CardTransactionError.InvalidDevice -> SDKTransactionError.InvalidDevice
    CardTransactionError.Aborted -> SDKTransactionError.Aborted
    CardTransactionError.CardInsertion.CardMustBeInserted -> SDKTransactionError.CardInsertion.CardMustBeInserted
    CardTransactionError.CardInsertion.MustRemoveCard -> SDKTransactionError.CardInsertion.MustRemoveCard
    CardTransactionError.ConfigurationError -> SDKTransactionError.ConfigurationError
    CardTransactionError.ConnectionFailed -> SDKTransactionError.ConnectionFailed
    CardTransactionError.InternalError -> SDKTransactionError.InternalError
    CardTransactionError.ReadError -> SDKTransactionError.ReadError
    CardTransactionError.ReadModesNotSupported -> SDKTransactionError.ReadModesNotSupported
    CardTransactionError.TransactionResult.Terminated -> SDKTransactionError.TransactionResult.Terminated
    CardTransactionError.TransactionRejected -> SDKTransactionError.TransactionRejected
    CardTransactionError.TransactionTimeout -> SDKTransactionError.TransactionTimeout
    CardTransactionError.CurrencyExponentNotSupported -> SDKTransactionError.CurrencyExponentNotSupported
}

/**
 * The callback of each waiting state converts the caller's input and then calls the internal
 * state. DeviceRequired passes mapper.asDevice(device) together with
 * device.configuration.asReaderConfiguration(), and ReadConfigRequired passes asReadConfig. The
 * three ConfirmTransaction states call confirm through the matching asCardTransactionConfirmation
 * overload, chosen by the confirmation's static type, or call reject. SelectEmvApp passes
 * asEmvApp. Approved and NonRecoverableError states carry no callback, and the logContextFactory
 * is handed to the others.
 */
fun CardTransactionState.asSdkTransactionState(mapper: SDKDeviceMapperCollection, logContextFactory: LogContextFactory): SDKTransactionState =
    when (this) {
        is CardTransactionState.DeviceRequired -> SDKTransactionState.DeviceRequired(
            provideDeviceFn = { device -> provideDevice(mapper.asDevice(device), device.configuration.asReaderConfiguration()) },
            logContextFactory
        )
        is CardTransactionState.ReadConfigRequired -> SDKTransactionState.ReadConfigRequired(
            provideReadConfigFn = { config -> provideReadConfig(config.asReadConfig()) },
            logContextFactory
        )
        is CardTransactionState.ConfirmTransaction.Sale -> SDKTransactionState.ConfirmTransaction.Sale(
            cardData = cardData.asSdkTransactionCard(),
            confirmFn = { confirmation -> confirm(confirmation.asCardTransactionConfirmation()) },
            rejectFn = { reject() },
            logContextFactory
        )
        is CardTransactionState.ConfirmTransaction.Cancel -> SDKTransactionState.ConfirmTransaction.Cancel(
            cardData = cardData.asSdkTransactionCard(),
            confirmFn = { confirmation -> confirm(confirmation.asCardTransactionConfirmation()) },
            rejectFn = { reject() },
            logContextFactory
        )
        is CardTransactionState.ConfirmTransaction.Refund -> SDKTransactionState.ConfirmTransaction.Refund(
            cardData = cardData.asSdkTransactionCard(),
            confirmFn = { confirmation -> confirm(confirmation.asCardTransactionConfirmation()) },
            rejectFn = { reject() },
            logContextFactory
        )
        is CardTransactionState.TransactionApproved.Sale -> SDKTransactionState.TransactionApproved.Sale(
            cardData = cardData.asSdkTransactionCard(),
            confirmation = confirmation.asSdkSaleConfirmation(),
            paymentData = paymentData.asSdkSaleData(),
            transactionData = transactionData.asSdkTransactionData()
        )
        is CardTransactionState.TransactionApproved.Cancel -> SDKTransactionState.TransactionApproved.Cancel(
            cardData = cardData.asSdkTransactionCard(),
            confirmation = confirmation.asSdkCancelConfirmation(),
            cancelData = cancelData.asSdkCancelData(),
            transactionData = transactionData.asSdkTransactionData()
        )
        is CardTransactionState.TransactionApproved.Refund -> SDKTransactionState.TransactionApproved.Refund(
            cardData = cardData.asSdkTransactionCard(),
            confirmation = confirmation.asSdkRefundConfirmation(),
            refundData = refundData.asSdkRefundData(),
            transactionData = transactionData.asSdkTransactionData()
        )
        is CardTransactionState.NonRecoverableError -> SDKTransactionState.NonRecoverableError(
            error = error.asSdkTransactionError(),
            message = message
        )
        is CardTransactionState.RecoverableError -> SDKTransactionState.RecoverableError(
            error = error.asSdkTransactionError(),
            logContextFactory = logContextFactory,
            recoverFn = { recover() }
        )
        is CardTransactionState.SelectEmvApp -> SDKTransactionState.SelectEmvApp(
            availableEmvApps = availableEmvApps.map { it.asSdkEmvApp() },
            logContextFactory = logContextFactory,
            selectEmvAppFn = { app -> selectEmvApp(app.asEmvApp()) }
        )
    }

/**
 * Both sides have exactly Sale, Refund and Cancel. asTransactionType is the mirror mapping.
 */
fun TransactionType.asSdkTransactionType() = when (this) {
    TransactionType.Sale -> SDKTransactionType.Sale
    TransactionType.Refund -> SDKTransactionType.Refund
    TransactionType.Cancel -> SDKTransactionType.Cancel
}

/**
 * Only the transaction type is converted.
 */
fun SDKTransactionData.asTransactionData() =
    TransactionData( type = type.asTransactionType() )

/**
 * Net and taxes are always converted, and a null tip stays null. asReadConfig reaches this for the
 * totals in a read config.
 */
fun SDKTransactionTotals.asTransactionTotals() =
    TransactionTotal(
        net = this.net.asBigDecimalMoney(), taxes = this.taxes.asTaxes(), tip = tip?.asBigDecimalMoney()
    )

/**
 * Mirror of asSdkTransactionType, with the same three values.
 */
fun SDKTransactionType.asTransactionType() = when (this) {
    SDKTransactionType.Sale -> TransactionType.Sale
    SDKTransactionType.Refund -> TransactionType.Refund
    SDKTransactionType.Cancel -> TransactionType.Cancel
}

/**
 * The single total amount goes through asBigDecimalMoney.
 */
private fun SDKTaxes.Total.asTaxesTotal() = Taxes.Total( total = total.asBigDecimalMoney() )

/**
 * Each tax line is converted in order.
 */
private fun SDKTaxes.BreakDown.asTaxesBreakDown() = Taxes.BreakDown(
    taxes = taxes.asTaxList()
)

/**
 * Mirror of asSdkTaxes. Any SDKTaxes that is not a Total is cast to BreakDown and throws
 * ClassCastException if it is neither.
 */
private fun SDKTaxes.asTaxes(): Taxes {
    return if (this is SDKTaxes.Total) {
        this.asTaxesTotal()
    } else {
        (this as SDKTaxes.BreakDown).asTaxesBreakDown()
    }
}

/**
 * The label is copied as is, and the amount goes through asSdkMoney.
 */
private fun Tax.asSdkTax() = SDKTax( amount = amount.asSdkMoney(), label = this.label )

/**
 * List order is kept, and an empty list maps to an empty list.
 */
private fun List<Tax>.asSdkTaxList(): List<SDKTax> {
    return this.map { it.asSdkTax() }
}

/**
 * The label is copied as is, and the amount goes through asBigDecimalMoney.
 */
private fun SDKTax.asTax() = Tax( amount = amount.asBigDecimalMoney(), label = this.label )

/**
 * List order is kept, and an empty list maps to an empty list.
 */
private fun List<SDKTax>.asTaxList(): List<Tax> {
    return this.map {it.asTax()}
}

/**
 * The single total amount goes through asSdkMoney.
 */
private fun Taxes.Total.asSdkTaxesTotal(): SDKTaxes.Total {
    return SDKTaxes.Total(
        total = total.asSdkMoney()
    )
}

/**
 * The tax lines are converted in order through asSdkTaxList.
 */
private fun Taxes.BreakDown.asSdkTaxesBreakDown(): SDKTaxes.BreakDown {
    return SDKTaxes.BreakDown(
        taxes = taxes.asSdkTaxList()
    )
}

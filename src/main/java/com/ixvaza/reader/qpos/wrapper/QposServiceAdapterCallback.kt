/*
 * Translates qPOS SDK callbacks into the reader's own result models and forwards them to the
 * adapter's listener. Every override first opens a log entry with adapter.logContext.start. The
 * card-reading paths then fetch extra tags from adapter.qposService, parse the combined TLV hex
 * with TlvHelper, attach the decoded model as a child log with withChild, and only then notify the
 * listener. All state lives in the adapter (logContext, qposService, listener). Listener calls use
 * safe calls, so when no listener is set, events are only logged. onRequestSetPin is the
 * exception: it throws instead of forwarding.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.others.tlv.Tlv
import com.ixvaza.cps.others.tlv.TlvHelper
import com.ixvaza.cps.utils.card.HexUtil
import com.ixvaza.reader.dspread.model.DspreadEmvResultData
import com.ixvaza.reader.dspread.model.DspreadEmvUpdateResult
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadInfoData
import com.ixvaza.reader.dspread.model.DspreadNfcResult
import com.ixvaza.reader.dspread.model.DspreadPinData
import com.ixvaza.reader.dspread.model.DspreadSwipeResult
import com.ixvaza.reader.dspread.model.DspreadTradeResultError
import com.ixvaza.reader.dspread.model.DspreadTransactionResult
import com.ixvaza.reader.qpos.hardware.DspreadErrorFactory
import java.util.ArrayList
import java.util.Hashtable

/**
 * Callback interno de qPOS que convierte los datos crudos del hardware
 * a los modelos del lector y los envía a través del listener.
 */
class QposServiceAdapterCallback(
    val adapter: QposServiceAdapter,
    context: LogContext
) : QposCallback(context) {

    /**
     * Convierte un String Hexadecimal a ASCII de forma segura.
     * Útil para datos como nombres de tarjetahabiente o labels que vienen en formato HEX desde TLV.
     */
    private fun hexToAscii(hex: String?): String? {
        // Returns null when the input is null or when HexUtil rejects it with
        // NumberFormatException, so a malformed text tag leaves its field empty instead of
        // aborting the whole result. Any other exception still propagates. Used for the text tags
        // 5F20, 50 and 9F12.
        return try {
            if (hex == null) null else HexUtil.hexStringToAsciiString(hex)
        } catch (e: NumberFormatException) {
            null
        }
    }

    // =========================================================================
    // LÓGICA DE MAPEO Y TRANSFORMACIÓN (Privada)
    // =========================================================================

    private fun processNfcTradeResult(decodeData: Hashtable<String, String>?) {
        // Opens its own log entry even though onDoTradeResult has already opened one, so an NFC
        // tap produces two start entries.
        adapter.logContext.start(
            "Received: processNfcTradeResult",
            DecodeDataLogger(decodeData)
        )

        // A null decodeData makes every one of these values null, and the result is still built
        // and sent.
        val maskedPan = decodeData?.get("maskedPAN")
        val cardholderName = decodeData?.get("cardholderName")
        val serviceCode = decodeData?.get("serviceCode")
        val pinBlock = decodeData?.get("pinBlock")
        val pinKsn = decodeData?.get("pinKsn")
        val expiryDate = decodeData?.get("expiryDate")

        // Both calls run even when decodeData is null. Only the "tlv" entry of each returned table
        // is used below.
        val nfcBatchData = adapter.qposService.getNfcBatchData()
        val iccTag = adapter.qposService.getICCTag(1, 8, "505F209F129F344F849F6E9F1E")

        var tlvCardholderName: String? = null
        var cryptogram: String?= null
        var genericContactlessData: String?= null
        var applicationLabel: String?= null
        var preferName: String?= null
        var eventBitmap: String?= null
        var tlvString: String? = null
        var tlvs: List<Tlv>? = null
        var aid: String? = null
        var dfName: String? = null

        // Parsing happens only when both sources carry a "tlv" entry. If either is missing, tlvs
        // stays null and every TLV-derived field below stays null. The batch data comes first, so
        // when a tag appears in both strings, the loop assigns twice and the ICC value wins.
        if (nfcBatchData["tlv"] != null && iccTag["tlv"] != null) {
            tlvString = nfcBatchData["tlv"] + iccTag["tlv"]
            tlvs = TlvHelper.getTlvs(tlvString)

            for (tlv in tlvs) {
                // Uppercasing lets lowercase tag spellings match. Tags not listed are skipped here
                // but remain in the tlvs list passed on.
                when (tlv.hexTag.uppercase()) {
                    "4F" -> {
                        aid = tlv.valueHex
                    }
                    "5F20" -> {
                        tlvCardholderName = hexToAscii(tlv.valueHex)
                    }
                    "50" -> {
                        applicationLabel = hexToAscii(tlv.valueHex)
                    }
                    "9F12" -> {
                        preferName = hexToAscii(tlv.valueHex)
                    }
                    "9F34" -> eventBitmap = tlv.valueHex
                    "84" -> dfName = tlv.valueHex
                    "C0" -> genericContactlessData = tlv.valueHex
                    "C2" -> cryptogram = tlv.valueHex
                }
            }
        }

        // The name decoded from tag 5F20 takes precedence; decodeData's cardholderName is used
        // only when that tag is absent or failed hex decoding. pinData is always created, even
        // when both PIN values are null.
        val nfcResult = DspreadNfcResult(
            maskedPan = maskedPan,
            cardholderName = tlvCardholderName ?: cardholderName,
            serviceCode = serviceCode,
            pinData = DspreadPinData(pinBlock, pinKsn),
            expiryDate = expiryDate,
            cryptogram = cryptogram,
            genericContactlessData = genericContactlessData,
            applicationLabel = applicationLabel,
            applicationPreferredName = preferName,
            aid = aid,
            dfName = dfName,
            tlvs = tlvs,
            eventBitmap = eventBitmap
        )

        // Attaches the decoded result under the log entry opened above, before the listener sees
        // it.
        adapter.logContext.withChild(NfcResultDecodingLogger(nfcResult))

        adapter.listener?.onNfcTap(nfcResult)
    }

    /**
     * Unlike the NFC path, this opens no log entry of its own and relies on the one started by
     * onDoTradeResult. All data comes from decodeData alone, with no extra device query.
     */
    private fun processSwipeResult(decodeData: Hashtable<String, String>?) {
        val maskedPan = decodeData?.get("maskedPAN")
        val cardholderName = decodeData?.get("cardholderName")
        val serviceCode = decodeData?.get("serviceCode")
        val pinBlock = decodeData?.get("pinBlock")
        val pinKsn = decodeData?.get("pinKsn")
        val expiryDate = decodeData?.get("expiryDate")
        val encTrack1 = decodeData?.get("encTrack1")
        val encTrack2 = decodeData?.get("encTrack2")
        // Hashtable lookups are case-sensitive, so this key must match the device's key spelling
        // exactly.
        val trackKsn = decodeData?.get("trackksn")

        val result = DspreadSwipeResult(
            maskedPan = maskedPan,
            cardholderName = cardholderName,
            serviceCode = serviceCode,
            pinData = DspreadPinData(pinBlock, pinKsn),
            expiryDate = expiryDate,
            trackKsn = trackKsn,
            encTrack1 = encTrack1,
            encTrack2 = encTrack2
        )

        adapter.logContext.withChild(SwipeResultDecodingLogger(result))

        adapter.listener?.onSwipeResult(result)
    }

    // =========================================================================
    // OVERRIDES (Callbacks del qPOS)
    // =========================================================================

    override fun onDoTradeResult(
        doTradeResult: QPOSService.DoTradeResult,
        decodeData: Hashtable<String, String>?
    ) {
        adapter.logContext.start(
            "Received: onDoTradeResult",
            TradeResultGroupLog(
                doTradeResult,
                decodeData
            )
        )
        // Both NFC outcomes share one decoding path. ICC carries no card data here: it only
        // signals the insert, and chip data is decoded in onRequestOnlineProcess. Error outcomes
        // become DspreadTradeResultError values, with NO_UPDATE_WORK_KEY grouped under Other. Any
        // value not listed falls to else and is only logged.
        when (doTradeResult) {
            QPOSService.DoTradeResult.NFC_ONLINE,
            QPOSService.DoTradeResult.NFC_OFFLINE -> processNfcTradeResult(decodeData)
            QPOSService.DoTradeResult.ICC -> adapter.listener?.onChipInserted()
            QPOSService.DoTradeResult.MCR -> processSwipeResult(decodeData)
            QPOSService.DoTradeResult.NFC_DECLINED -> adapter.listener?.onReadCardError(DspreadTradeResultError.NfcDeclined)
            QPOSService.DoTradeResult.NO_RESPONSE -> adapter.listener?.onReadCardError(DspreadTradeResultError.NoResponse)
            QPOSService.DoTradeResult.NONE -> adapter.listener?.onReadCardError(DspreadTradeResultError.None)
            QPOSService.DoTradeResult.NOT_ICC -> adapter.listener?.onReadCardError(DspreadTradeResultError.NotIcc)
            QPOSService.DoTradeResult.BAD_SWIPE -> adapter.listener?.onReadCardError(DspreadTradeResultError.BadSwipe)
            QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY -> adapter.listener?.onReadCardError(DspreadTradeResultError.Other)
            QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE -> adapter.listener?.onReadCardError(DspreadTradeResultError.TryAnotherInterface)
            QPOSService.DoTradeResult.CARD_NOT_SUPPORT -> adapter.listener?.onReadCardError(DspreadTradeResultError.CardNotSupport)
            QPOSService.DoTradeResult.PLS_SEE_PHONE -> adapter.listener?.onReadCardError(DspreadTradeResultError.PleaseSeePhone)
            else -> Unit
        }
    }

    override fun onError(error: QPOSService.Error) {
        adapter.logContext.start(
            "Received: onError",
            ErrorGroupLog(error)
        )
        // The error's toString is passed along as the message for the factory.
        adapter.listener?.onError(DspreadErrorFactory.fromQposError(error, error.toString()))
    }

    override fun onQposIdResult(posIdTable: Hashtable<String, String>) {
        // posId is null when the table has no "posId" key, and that null is forwarded unchanged.
        val posId = posIdTable["posId"]
        adapter.logContext.start(
            "Received: onQposIdResult",
            ResultHashtableLogBlock(posIdTable, posId)
        )
        adapter.listener?.onIdResult(posId)
    }

    override fun onQposInfoResult(hashtable: Hashtable<String, String>) {
        val fw = hashtable["firmwareVersion"]
        val hw = hashtable["hardwareVersion"]
        // True only for the text "true" in any letter case. A missing key or any other text yields
        // false.
        val isChargingVal = hashtable["isCharging"]?.lowercase() == "true"
        val bat = hashtable["batteryPercentage"]
        val boot = hashtable["bootloaderVersion"]
        adapter.logContext.start(
            "Received: onQposInfoResult",
            DeviceInfoLogBlock(
                hashtable = hashtable,
                firmwareVersion = fw,
                hardwareVersion = hw,
                bootloaderVersion = boot,
                isCharging = isChargingVal,
                batteryPercentageRaw = bat
            )
        )

        // Keeps only digits, so "85%" becomes "85" and then 85. If nothing numeric remains, for
        // example "%", toInt throws and the level becomes null. The same happens with a digit run
        // too long for Int.
        val level = try {
            bat?.replace("%", "")?.filter { it.isDigit() }?.toInt()
        } catch (e: Exception) {
            null
        }

        val infoData = DspreadInfoData(
            firmwareVersion = fw,
            hardwareVersion = hw,
            bootloaderVersion = boot,
            isCharging = isChargingVal,
            batteryLevel = level
        )
        adapter.listener?.onInfoResult(infoData)
    }

    override fun onRequestDisplay(display: QPOSService.Display) {
        adapter.logContext.start(
            "Received: onRequestDisplay",
            DisplayLogBlock(display)
        )
        // Only the PIN-entry and card-removed prompts reach the listener. Every other display
        // request is logged and ignored.
        when (display) {
            QPOSService.Display.INPUT_PIN_ING -> adapter.listener?.onRequestingPinAutomatically()
            QPOSService.Display.CARD_REMOVED -> adapter.listener?.onCardWasRemoved()
            else -> Unit
        }
    }

    override fun onRequestFinalConfirm() {
        adapter.logContext.start("Received: onRequestFinalConfirm")
        adapter.listener?.onEmvRequestFinalConfirm()
    }

    override fun onRequestIsServerConnected() {
        adapter.logContext.start("Received: onRequestIsServerConnected")
        adapter.listener?.onEmvRequestIsServerConnected()
    }

    override fun onRequestNoQposDetected() {
        adapter.logContext.start("Received: onRequestNoQposDetected")
        adapter.listener?.onNoPosDetected()
    }

    override fun onRequestNoQposDetectedUnbond() {
        adapter.logContext.start("Received: onRequestNoQposDetectedUnbond")
        adapter.listener?.onNoPosDetectedUnbond()
    }

    override fun onRequestOnlineProcess(tlvString: String) {
        adapter.logContext.start(
            "Received: onRequestOnlineProcess",
            TlvStringLogBlock(tlvString)
        )

        // A missing "tlv" entry appends an empty string, so parsing falls back to the callback's
        // TLV alone. The ICC part is appended last, so on a duplicate tag its value overwrites the
        // earlier one in the loop.
        val icc = adapter.qposService.getICCTag(0, 3, "505F209F26")
        var allInfoStr = tlvString + (icc["tlv"] ?: "")
        val tlvs = TlvHelper.getTlvs(allInfoStr)

        var c1Tag: String? = null
        var c2Tag: String? = null
        var c4Tag: String? = null
        var c7Tag: String? = null
        var tlvCardNumber: String? = null
        var iccExpiryDate: String? = null
        var iccServiceCode: String? = null
        var iccAid: String? = null
        var iccAppLabel: String? = null
        var iccPreferName: String? = null
        var iccEventBitmap: String? = null
        var iccExtraData: String? = null

        // Proprietary tags fill the fields: C4 goes to cardNumber, C2 to applicationData and C0 to
        // extraData. The decoded 5F20 text ends up in cardholderName through tlvCardNumber.
        for (tlv in tlvs) {
            when (tlv.hexTag.uppercase()) {
                "C7" -> c7Tag = tlv.valueHex
                "C4" -> c4Tag = tlv.valueHex
                "C1" -> c1Tag = tlv.valueHex
                "C2" -> c2Tag = tlv.valueHex
                "5F20" -> tlvCardNumber = hexToAscii(tlv.valueHex)
                "5F24" -> iccExpiryDate = tlv.valueHex
                "5F30" -> iccServiceCode = tlv.valueHex
                "C0" -> iccExtraData = tlv.valueHex
                "4F" -> iccAid = tlv.valueHex
                "50" -> iccAppLabel = hexToAscii(tlv.valueHex)
                "9F12" -> iccPreferName = hexToAscii(tlv.valueHex)
                "9F34" -> iccEventBitmap = tlv.valueHex
            }
        }

        // PIN data exists only when C7 is present, with C7 in the pin-block slot and C1 in the
        // key-serial slot. Without C7 the listener gets null, whereas the NFC and swipe paths
        // always build a DspreadPinData.
        val pin = if (c7Tag != null) DspreadPinData(c7Tag, c1Tag) else null

        val emvData = DspreadEmvResultData(
            cardNumber = c4Tag,
            cardholderName = tlvCardNumber,
            serviceCode = iccServiceCode,
            pinData = pin,
            expiryDate = iccExpiryDate,
            extraData = iccExtraData,
            aid = iccAid,
            applicationData = c2Tag,
            applicationLabel = iccAppLabel,
            applicationPreferredName = iccPreferName,
            tlvs = tlvs,
            eventBitmap = iccEventBitmap,
        )

        adapter.logContext.withChild(EmvResultLogBlock(emvData))
        adapter.listener?.onEmvRequestOnlineProcess(emvData)
    }

    override fun onRequestQposConnected() {
        adapter.logContext.start("Received: onRequestQposConnected")
        adapter.listener?.onConnected()
    }

    override fun onRequestQposDisconnected() {
        adapter.logContext.start("Received: onRequestQposDisconnected")
        adapter.listener?.onDisconnected()
    }

    override fun onRequestSelectEmvApp(apps: ArrayList<String>) {
        adapter.logContext.start(
            "Received: onRequestSelectEmvApp",
            AppsLogBlock(apps)
        )
        adapter.listener?.onMustSelectEmvApp(apps)
    }

    override fun onRequestSetPin() {
        // Always throws a RuntimeException out of the SDK callback, and nothing reaches the
        // listener. The message ties this to a transaction started without an amount.
        adapter.logContext.start("Received: onRequestSetPin (UNSUPPORTED - WILL THROW EXCEPTION")
        throw RuntimeException("Si se tira esta exception, es que por que se ha iniciado una transaccion SIN setear el monto antes lo cual es un error de implementacion " +
                "o bien, existen casos en los cuales este metodo se llama aun habiendo seteado el monto." +
                "Si es lo ultimo, es necesario realizar un refactor y guardase el monto a operar para poder" +
                "devolverlo en este metodo")
    }

    override fun onRequestTime() {
        adapter.logContext.start("Received: onRequestTime")
        adapter.listener?.onRequestTime()
    }

    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult) {
        adapter.logContext.start(
            "Received: onRequestTransactionResult",
            TransactionResultLogBlock(transactionResult)
        )
        // Tag 9F26 is fetched only for APPROVED. Any exception during the fetch or parse is
        // printed and leaves tlvs null, so every other result, and a failed fetch, reaches the
        // listener with null TLVs.
        var tlvs: List<Tlv>? = null
        if (transactionResult == QPOSService.TransactionResult.APPROVED) {
            try {
                val tag9f26Map = adapter.qposService.getICCTag(0, 1, "9F26")
                tlvs = TlvHelper.getTlvs(tag9f26Map["tlv"].toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        adapter.logContext.withChild(TlvListLogBlock(tlvs))

        // Each SDK transaction result maps to the DspreadTransactionResult of the same meaning.
        // The when has no else branch.
        val finalResult = when (transactionResult) {
            QPOSService.TransactionResult.APPROVED -> DspreadTransactionResult.Approved
            QPOSService.TransactionResult.TERMINATED -> DspreadTransactionResult.Terminated
            QPOSService.TransactionResult.DECLINED -> DspreadTransactionResult.Declined
            QPOSService.TransactionResult.CANCEL -> DspreadTransactionResult.Cancel
            QPOSService.TransactionResult.CAPK_FAIL -> DspreadTransactionResult.CapkFail
            QPOSService.TransactionResult.NOT_ICC -> DspreadTransactionResult.NotIcc
            QPOSService.TransactionResult.SELECT_APP_FAIL -> DspreadTransactionResult.SelectAppFail
            QPOSService.TransactionResult.DEVICE_ERROR -> DspreadTransactionResult.DeviceError
            QPOSService.TransactionResult.CARD_NOT_SUPPORTED -> DspreadTransactionResult.CardNotSupported
            QPOSService.TransactionResult.MISSING_MANDATORY_DATA -> DspreadTransactionResult.MissingMandatoryData
            QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS -> DspreadTransactionResult.CardBlockedOrNoEmvApps
            QPOSService.TransactionResult.INVALID_ICC_DATA -> DspreadTransactionResult.InvalidIccData
            QPOSService.TransactionResult.FALLBACK -> DspreadTransactionResult.Fallback
            QPOSService.TransactionResult.NFC_TERMINATED -> DspreadTransactionResult.NfcTerminated
            QPOSService.TransactionResult.CARD_REMOVED -> DspreadTransactionResult.CardRemoved
            QPOSService.TransactionResult.TRADE_LOG_FULL -> DspreadTransactionResult.TradeLogFull
            QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED -> DspreadTransactionResult.TransactionNotAllowedAmountExceed
            QPOSService.TransactionResult.CONTACTLESS_TRANSACTION_NOT_ALLOW -> DspreadTransactionResult.ContactlessTransactionNotAllow
            QPOSService.TransactionResult.TRANS_TOKEN_INVALID -> DspreadTransactionResult.TransTokenInvalid
            QPOSService.TransactionResult.CARD_BLOCKED -> DspreadTransactionResult.CardBlocked
            QPOSService.TransactionResult.APP_BLOCKED -> DspreadTransactionResult.AppBlocked
            QPOSService.TransactionResult.MULTIPLE_CARDS -> DspreadTransactionResult.MultipleCards
        }

        adapter.listener?.onEmvTransactionFinalResult(finalResult, tlvs)
    }

    override fun onReturnCustomConfigResult(success: Boolean, message: String) {
        adapter.logContext.start(
            "Received: onReturnCustomConfigResult",
            SuccessLogBlock(success, message)
        )
        // The SDK message is only logged. The listener receives just the success or failure
        // outcome.
        val result = if (success) DspreadEmvUpdateResult.UpdateSuccess
        else DspreadEmvUpdateResult.UpdateFail
        adapter.listener?.onCustomConfigResult(result)
    }

    override fun onReturnGetPinResult(hashtable: Hashtable<String, String>?) {

        // A null table yields a DspreadPinData with both values null. It is still logged and
        // forwarded, since here the data is built before the log entry opens.
        val pinBlock = hashtable?.get("pinBlock")
        val keySerialNumber = hashtable?.get("pinKsn")
        val data = DspreadPinData(pinBlock, keySerialNumber)
        adapter.logContext.start(
            "Received: onReturnGetPinResult",
            PinDataLogBlock(
                hashtable,
                data
            )
        )
        adapter.listener?.onPinResult(data)
    }

    override fun onReturnReversalData(tlv: String) {
        adapter.logContext.start(
            "Received: onReturnReversalData",
            TlvLogBlock(tlv)
        )
        // The reversal TLV string is forwarded raw, without parsing.
        adapter.listener?.onReturnReversalData(tlv)
    }

    override fun onReturnUpdateEMVResult(success: Boolean) {
        adapter.logContext.start(
            "Received: onReturnUpdateEMVResult",
            ConnectedStatusLogger(success)
        )
        // The success flag goes to the listener unchanged. It is logged through
        // ConnectedStatusLogger.
        adapter.listener?.onReturnUpdateEmvResult(success)
    }

    override fun onUpdatePosFirmwareResult(updateInformationResult: QPOSService.UpdateInformationResult?) {
        adapter.logContext.start(
            "Received: onUpdatePosFirmwareResult",
            UpdateInformationResultLogger(updateInformationResult)
        )
        // A null result is treated the same as UPDATE_FAIL. Each remaining value maps to its own
        // DspreadFirmwareUpdateResult.
        val result = when (updateInformationResult) {
            null, QPOSService.UpdateInformationResult.UPDATE_FAIL -> DspreadFirmwareUpdateResult.UpdateFail
            QPOSService.UpdateInformationResult.UPDATE_SUCCESS -> DspreadFirmwareUpdateResult.UpdateSuccess
            QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR -> DspreadFirmwareUpdateResult.UpdatePacketVerifyError
            QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR -> DspreadFirmwareUpdateResult.UpdatePacketLenError
            QPOSService.UpdateInformationResult.UPDATE_LOWPOWER -> DspreadFirmwareUpdateResult.UpdateLowPower
            QPOSService.UpdateInformationResult.UPDATING -> DspreadFirmwareUpdateResult.Updating
            QPOSService.UpdateInformationResult.USB_RECONNECTING -> DspreadFirmwareUpdateResult.UsbReconnecting
        }
        adapter.listener?.onReturnUpdateFirmwareResult(result)
    }

}

/*
 * Translates callbacks from the reader's MPOSService SDK into calls on the adapter's listener,
 * turning SDK enums, hex strings and TLV payloads into the Dspread model types. Card reads branch
 * on the poll result. A chip insert only raises onChipInserted. A swipe is read from the
 * decodeData table. Contactless reads and online-process requests join a TLV string with extra
 * tags fetched through mposService.getICCTag and pick the known tags out. The class holds no state
 * of its own: every handler reads adapter.logContext, adapter.mposService and the nullable
 * adapter.listener, so a notification is silently skipped when no listener is set.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.others.tlv.TlvHelper
import com.ixvaza.cps.utils.card.HexUtil
import com.ixvaza.others.bytes.converter.hexToString
import com.ixvaza.reader.dspread.DspreadPosService
import com.ixvaza.reader.dspread.model.DspreadEmvResultData
import com.ixvaza.reader.dspread.model.DspreadEmvUpdateResult
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadInfoData
import com.ixvaza.reader.dspread.model.DspreadNfcResult
import com.ixvaza.reader.dspread.model.DspreadPinData
import com.ixvaza.reader.dspread.model.DspreadSwipeResult
import com.ixvaza.reader.dspread.model.DspreadTradeResultError
import com.ixvaza.reader.dspread.model.DspreadTransactionResult
import com.ixvaza.reader.albelor.hardware.DspreadErrorFactory
import com.ixvaza.reader.albelor.hardware.AlbeLorCallback
import com.albelor.xpos.MPOSService
import com.albelor.xpos.MPOSService.DoPollCardResult
import com.albelor.xpos.MPOSService.TransactionResult
import com.albelor.xpos.MPOSService.UpdateEMVResult
import com.albelor.xpos.MPOSService.UpdateInformationResult
import java.util.Hashtable

/**
 * Every override reports to the adapter's listener. The adapter also supplies the log context and
 * the SDK service used for extra tag reads.
 */
class AlbeLorServiceCallback(
    private val adapter: AlbeLorServiceAdapter,
    context: LogContext,
) : AlbeLorCallback(context) {

    /**
     * Null passes straight through. A NumberFormatException from HexUtil on malformed hex also
     * becomes null, so a bad field leaves that result property null instead of aborting the whole
     * callback. Other exception types still propagate.
     */
    private fun hexToAscii(hex: String?): String? {
        if (hex == null) return null
        return try { HexUtil.hexStringToAsciiString(hex) } catch (_: NumberFormatException) { null }
    }

    private fun processNfcTradeResult(decodeData: Hashtable<String, String>?) {
        adapter.logContext.start("Received: processNfcTradeResult") { put("decodeData", decodeData) }
        // Asks the reader for the extra tags named in the concatenated tag string. The map's
        // "tlvDataList" entry carries them as one TLV hex string and its "ksn" entry a key serial
        // number.
        val iccTag = adapter.mposService.getICCTag(0, "505F20849F339F349F359F6E9F1E")
        val iccData = decodeData?.get("iccData")
        val tlvChunks = iccTag["tlvDataList"]
        // A var because the KSN from getICCTag is only a default. A C0 tag found in the parsed
        // TLVs overwrites it.
        var ksn: String? = iccTag["ksn"]
        // Both parts must be present. If either decodeData has no "iccData" or the tag read has no
        // "tlvDataList", no TLVs are parsed. The result then carries only the getICCTag KSN and an
        // all-null PIN, with every other field null.
        val tlvDataList = if (iccData != null && tlvChunks != null) {
            TlvHelper.getTlvs(iccData + tlvChunks)
        } else null

        var maskedPan: String? = null
        var pinBlock: String? = null
        var pinBlockKsn: String? = null
        var encryptedData: String? = null
        var cardExpiry: String? = null
        var cardHolder: String? = null
        var aid: String? = null
        var applicationLabel: String? = null
        var applicationName: String? = null
        var dedicatedFileName: String? = null
        var serviceCode: String? = null
        var cvmResults: String? = null

        // Tags are matched upper-cased, so "5f20" and "5F20" are treated alike, and unknown tags
        // are ignored. Text-like values (cardholder, masked PAN, label, application name) are
        // decoded to ASCII; the rest stay raw hex. Assignments run in list order, so a tag that
        // occurs in both joined strings keeps its last occurrence.
        tlvDataList?.forEach { tlv ->
            when (tlv.hexTag.uppercase()) {
                "5F20" -> cardHolder = hexToAscii(tlv.valueHex)
                "C4" -> maskedPan = hexToAscii(tlv.valueHex)
                "C1" -> pinBlockKsn = tlv.valueHex
                "C2" -> encryptedData = tlv.valueHex
                "C0" -> ksn = tlv.valueHex
                "5F24" -> cardExpiry = tlv.valueHex
                "C7" -> pinBlock = tlv.valueHex
                "50" -> applicationLabel = hexToAscii(tlv.valueHex)
                "9F12" -> applicationName = hexToAscii(tlv.valueHex)
                "4F" -> aid = tlv.valueHex
                "5F30" -> serviceCode = tlv.valueHex
                "9F34" -> cvmResults = tlv.valueHex
                "84" -> dedicatedFileName = tlv.valueHex
            }
        }

        // Built even when both values are null, unlike the online-process path, which leaves the
        // PIN data null when no C7 tag arrives.
        val pinData = DspreadPinData(pinBlock, pinBlockKsn)
        val result = DspreadNfcResult(
            maskedPan,
            cardHolder,
            serviceCode,
            pinData,
            cardExpiry,
            encryptedData,
            ksn,
            applicationLabel,
            applicationName,
            aid,
            dedicatedFileName,
            tlvDataList,
            cvmResults,
        )
        // Logs the assembled result as a child of the entry opened at the start of this method,
        // before the listener sees it.
        adapter.logContext.withChild { put("result", result) }
        adapter.listener?.onNfcTap(result)
    }

    /**
     * The swipe fields come straight from the decodeData keys with no TLV parsing. Name, PAN,
     * service code and expiry are hex-decoded to ASCII, while PIN block, track data and KSNs are
     * passed on raw. A null table yields a result whose fields are all null.
     */
    private fun processSwipeResult(decodeData: Hashtable<String, String>?) {
        val maskedPan = hexToAscii(decodeData?.get("maskedPan"))
        val cardHolderName = hexToAscii(decodeData?.get("cardHolder"))
        val serviceCode = hexToAscii(decodeData?.get("serviceCode"))
        val pinBlock = decodeData?.get("pinBlock")
        val pinKsn = decodeData?.get("pinKsn")
        val cardExpiryDate = hexToAscii(decodeData?.get("cardExpiryDate"))
        val track1 = decodeData?.get("track1")
        val track2 = decodeData?.get("track2")
        val trackKsn = decodeData?.get("trackKsn")
        val pinData = DspreadPinData(pinBlock, pinKsn)
        val result = DspreadSwipeResult(
            maskedPan,
            cardHolderName,
            serviceCode,
            pinData,
            cardExpiryDate,
            trackKsn,
            track1,
            track2,
        )
        adapter.logContext.withChild { put("result", result) }
        adapter.listener?.onSwipeResult(result)
    }

    /**
     * Several SDK outcomes collapse into one listener error. TRY_ANOTHER_CARD, NO_UPDATE_WORK_KEY
     * and TRY_ANOTHER_INTERFACE all become Other, TERMINATED and NOT_ICC become Terminated, and
     * PLEASE_TRY_AGAIN and PLEASE_SEE_PHONE become TryAgain. Both NFC_OFFLINE and NFC_ONLINE go
     * through the same contactless parsing.
     */
    override fun onDoPollCardResult(doPollCardResult: DoPollCardResult, decodeData: Hashtable<String, String>?) {
        adapter.logContext.start("Received: onDoTradeResult") {
            put("doPollCardResult", doPollCardResult)
            put("decodeData", decodeData)
        }
        when (doPollCardResult) {
            DoPollCardResult.ICC -> adapter.listener?.onChipInserted()
            DoPollCardResult.MCR -> processSwipeResult(decodeData)
            DoPollCardResult.BAD_SWIPE -> adapter.listener?.onReadCardError(DspreadTradeResultError.BadSwipe)
            DoPollCardResult.NO_RESPONSE -> adapter.listener?.onReadCardError(DspreadTradeResultError.NoResponse)
            DoPollCardResult.TRY_ANOTHER_CARD,
            DoPollCardResult.NO_UPDATE_WORK_KEY,
            DoPollCardResult.TRY_ANOTHER_INTERFACE -> adapter.listener?.onReadCardError(DspreadTradeResultError.Other)
            DoPollCardResult.NFC_OFFLINE,
            DoPollCardResult.NFC_ONLINE -> processNfcTradeResult(decodeData)
            DoPollCardResult.NFC_DECLINED -> adapter.listener?.onReadCardError(DspreadTradeResultError.NfcDeclined)
            DoPollCardResult.NONE -> adapter.listener?.onReadCardError(DspreadTradeResultError.None)
            DoPollCardResult.TERMINATED,
            DoPollCardResult.NOT_ICC -> adapter.listener?.onReadCardError(DspreadTradeResultError.Terminated)
            DoPollCardResult.PLEASE_TRY_AGAIN,
            DoPollCardResult.PLEASE_SEE_PHONE -> adapter.listener?.onReadCardError(DspreadTradeResultError.TryAgain)
        }
    }

    /**
     * The factory receives the SDK error together with its toString text as the message, so the
     * listener's error carries the enum's name-derived text.
     */
    override fun onError(error: MPOSService.Error) {
        adapter.logContext.start("Received: onError") { put("error", error) }
        adapter.listener?.onError(
            DspreadErrorFactory.fromMposError(
                error,
                error.toString(),
            ),
        )
    }

    /**
     * Charging is true only for a "true" value in any letter case; a missing or other value counts
     * as not charging. Both versions are hex-decoded and become null if that decoding fails.
     */
    override fun onMposInfoResult(hashtable: Hashtable<String, String>) {
        val hardwareVersion = hashtable["hardwareVersion"]
        val firmwareVersion = hashtable["firmwareVersion"]
        val isCharging = hashtable["isCharging"]?.lowercase() == "true"
        val batteryPercentage = hashtable["batteryPercentage"]
        val decodedFirmwareVersion = hexToAscii(firmwareVersion)
        val decodedHardwareVersion = hexToAscii(hardwareVersion)
        adapter.logContext.start("Received: onMposInfoResult") {
            put("hashtable", hashtable)
            put("firmwareVersion", firmwareVersion)
            put("decodedFirmwareVersion", decodedFirmwareVersion)
            put("decodedHardwareVersion", decodedHardwareVersion)
            put("isCharging", isCharging)
            put("batteryPercentage", batteryPercentage)
        }
        // The battery level arrives hex encoded; only its digits are kept
        val batteryLevel = batteryPercentage?.let { hex ->
            try {
                // Any failure gives a null level. This includes a decode error and text with no
                // digits, where toInt on the empty string throws. Filtering keeps only digits, so
                // decoded text such as "85%" becomes 85.
                hex.hexToString().filter { it.isDigit() }.toInt()
            } catch (_: Exception) { null }
        }
        // The third argument is always null here, since this callback supplies nothing for it.
        val info = DspreadInfoData(
            decodedFirmwareVersion,
            decodedHardwareVersion,
            null,
            isCharging,
            batteryLevel,
        )
        adapter.listener?.onInfoResult(info)
    }

    /**
     * The four connection callbacks below only log and forward. Each maps to its own listener
     * method, including the separate unbond variant of "no device detected".
     */
    override fun onRequestMposConnected() {
        adapter.logContext.start("Received: onRequestMposConnected")
        adapter.listener?.onConnected()
    }

    override fun onRequestMposDisconnected() {
        adapter.logContext.start("Received: onRequestMposDisconnected")
        adapter.listener?.onDisconnected()
    }

    override fun onRequestNoMposDetected() {
        adapter.logContext.start("Received: onRequestNoMposDetected")
        adapter.listener?.onNoPosDetected()
    }

    override fun onRequestNoMposDetectedUnbond() {
        adapter.logContext.start("Received: onRequestNoMposDetectedUnbond")
        adapter.listener?.onNoPosDetectedUnbond()
    }

    /**
     * Unlike the contactless path, this always parses. When getICCTag returns no "tlvDataList", an
     * empty suffix is appended and only tlvString is read. This path reads 9B into the TSI field
     * and does not read 84.
     */
    override fun onRequestOnlineProcess(tlvString: String) {
        adapter.logContext.start("Received: onRequestOnlineProcess")
        val tags = "505F209F265F309B9F339F349F35"
        val iccTag = adapter.mposService.getICCTag(0, tags)
        // Both strings are parsed as one list. A tag found in both ends with the value from the
        // getICCTag part, because the loop below assigns in list order.
        val tlvDataList = TlvHelper.getTlvs(tlvString + (iccTag["tlvDataList"] ?: ""))

        var maskedPan: String? = null
        var pinBlock: String? = null
        var ksn: String? = null
        var pinBlockKsn: String? = null
        var encryptedData: String? = null
        var cardExpiry: String? = null
        var cardHolder: String? = null
        var aid: String? = null
        var applicationLabel: String? = null
        var applicationName: String? = null
        var serviceCode: String? = null
        var tsi: String? = null
        var cvmResults: String? = null

        // In this path 4F stays raw hex, as it does in the NFC path.
        tlvDataList.forEach { tlv ->
            when (tlv.hexTag.uppercase()) {
                "5F20" -> cardHolder = hexToAscii(tlv.valueHex)
                "C4" -> maskedPan = hexToAscii(tlv.valueHex)
                "C1" -> pinBlockKsn = tlv.valueHex
                "C2" -> encryptedData = tlv.valueHex
                "C0" -> ksn = tlv.valueHex
                "5F24" -> cardExpiry = tlv.valueHex
                "50" -> applicationLabel = hexToAscii(tlv.valueHex)
                "9F12" -> applicationName = hexToAscii(tlv.valueHex)
                "4F" -> aid = tlv.valueHex
                "C7" -> pinBlock = tlv.valueHex
                "5F30" -> serviceCode = tlv.valueHex
                "9B" -> tsi = tlv.valueHex
                "9F34" -> cvmResults = tlv.valueHex
            }
        }

        // PIN data exists only when a C7 PIN block was found. Without it, a C1 PIN KSN that did
        // arrive is dropped.
        val pinData = pinBlock?.let { DspreadPinData(it, pinBlockKsn) }
        val result = DspreadEmvResultData(
            maskedPan,
            cardHolder,
            serviceCode,
            pinData,
            cardExpiry,
            ksn,
            aid,
            encryptedData,
            applicationLabel,
            applicationName,
            tlvDataList,
            tsi,
            cvmResults,
        )
        adapter.logContext.withChild { put("result", result) }
        adapter.listener?.onEmvRequestOnlineProcess(result)
    }

    /**
     * The reader takes the PIN on its own keypad (MPOSService answers the request), so the listener
     * only learns that PIN entry is in course.
     */
    override fun onRequestSetPin() {
        adapter.logContext.start("Received: onRequestSetPin")
        adapter.listener?.onRequestingPinAutomatically()
    }

    /**
     * mapNotNull drops any name whose hex fails to decode. The list handed to the listener can
     * then be shorter than appsAsciiHex, with positions shifted relative to the reader's list.
     */
    override fun onRequestSelectEmvApp(appsAsciiHex: ArrayList<String>) {
        adapter.logContext.start("Received: onRequestSelectEmvApp") { put("appsAsciiHex", appsAsciiHex) }
        adapter.listener?.onMustSelectEmvApp(
            appsAsciiHex.mapNotNull { hexToAscii(it) },
        )
    }

    override fun onRequestTransactionResult(transactionResult: TransactionResult) {
        adapter.logContext.start("Received: onRequestTransactionResult") { put("transactionResult", transactionResult) }
        // The cryptogram tag is only fetched for APPROVED. Any exception while reading or parsing
        // it is printed and turns into a null list, so the final result still reaches the
        // listener.
        val cryptogramTlvList = if (transactionResult == TransactionResult.APPROVED) {
            try {
                val iccTag = adapter.mposService.getICCTag(0, "9F26")
                TlvHelper.getTlvs(iccTag["tlvDataList"].toString())
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        // Logged before the mapping, so a null list is recorded both for non-approved results and
        // for failed reads.
        adapter.logContext.withChild { put("tlvDataList", cryptogramTlvList) }
        // Each SDK outcome maps to exactly one Dspread result of the same meaning. The listener
        // gets it together with the cryptogram list, which is non-null only when approved and read
        // successfully.
        val dspreadResult = when (transactionResult) {
            TransactionResult.APPROVED -> DspreadTransactionResult.Approved
            TransactionResult.TERMINATED -> DspreadTransactionResult.Terminated
            TransactionResult.DECLINED -> DspreadTransactionResult.Declined
            TransactionResult.CANCEL -> DspreadTransactionResult.Cancel
            TransactionResult.CAPK_FAIL -> DspreadTransactionResult.CapkFail
            TransactionResult.NOT_ICC -> DspreadTransactionResult.NotIcc
            TransactionResult.SELECT_APP_FAIL -> DspreadTransactionResult.SelectAppFail
            TransactionResult.DEVICE_ERROR -> DspreadTransactionResult.DeviceError
            TransactionResult.CARD_NOT_SUPPORTED -> DspreadTransactionResult.CardNotSupported
            TransactionResult.MISSING_MANDATORY_DATA -> DspreadTransactionResult.MissingMandatoryData
            TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS -> DspreadTransactionResult.CardBlockedOrNoEmvApps
            TransactionResult.INVALID_ICC_DATA -> DspreadTransactionResult.InvalidIccData
            TransactionResult.FALLBACK -> DspreadTransactionResult.Fallback
            TransactionResult.NFC_TERMINATED -> DspreadTransactionResult.NfcTerminated
            TransactionResult.CARD_REMOVED -> DspreadTransactionResult.CardRemoved
            TransactionResult.TRADE_LOG_FULL -> DspreadTransactionResult.TradeLogFull
        }
        adapter.listener?.onEmvTransactionFinalResult(dspreadResult, cryptogramTlvList)
    }

    /**
     * The index is only logged and is not forwarded to the listener.
     */
    override fun onReturnUpdateEMVAPPResult(updateEMVResult: UpdateEMVResult?, index: Int) {
        adapter.logContext.start("Received: onReturnUpdateEMVAPPResult") {
            put("updateEMVResult", updateEMVResult)
            put("index", index)
        }
        // A null SDK result is reported as a plain UpdateFail, the same as an explicit
        // UPDATE_FAIL.
        val result = when (updateEMVResult) {
            UpdateEMVResult.UPDATE_SUCCESS -> DspreadEmvUpdateResult.UpdateSuccess
            UpdateEMVResult.UPDATE_FAIL -> DspreadEmvUpdateResult.UpdateFail
            UpdateEMVResult.UPDATE_EMV_AID_FAIL -> DspreadEmvUpdateResult.UpdateEmvAidFail
            UpdateEMVResult.UPDATE_EMV_CAPK_FAIL -> DspreadEmvUpdateResult.UpdateEmvCapkFail
            UpdateEMVResult.UPDATE_EMV_TERMIANL_CFG_FAIL -> DspreadEmvUpdateResult.UpdateEmvTerminalCfgFail
            UpdateEMVResult.UPDATE_EMV_ADDITIONAL_AID_FAIL -> DspreadEmvUpdateResult.UpdateEmvAdditionalAidFail
            null -> DspreadEmvUpdateResult.UpdateFail
        }
        adapter.listener?.onCustomConfigResult(result)
    }

    override fun onUpdatePosFirmwareResult(updateInformationResult: UpdateInformationResult?) {
        adapter.logContext.start("Received: onUpdatePosFirmwareResult") {
            put("updateInformationResult", updateInformationResult)
        }
        // As with the EMV update, a null status is reported as UpdateFail. The other statuses,
        // including the in-progress UPDATING, map one-to-one.
        val result = when (updateInformationResult) {
            UpdateInformationResult.UPDATING -> DspreadFirmwareUpdateResult.Updating
            UpdateInformationResult.UPDATE_FAIL -> DspreadFirmwareUpdateResult.UpdateFail
            UpdateInformationResult.UPDATE_SUCCESS -> DspreadFirmwareUpdateResult.UpdateSuccess
            UpdateInformationResult.UPDATE_LOWPOWER -> DspreadFirmwareUpdateResult.UpdateLowPower
            UpdateInformationResult.UPDATE_PACKET_LEN_ERROR -> DspreadFirmwareUpdateResult.UpdatePacketLenError
            UpdateInformationResult.USB_RECONNECTING -> DspreadFirmwareUpdateResult.UsbReconnecting
            UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR -> DspreadFirmwareUpdateResult.UpdatePacketVerifyError
            null -> DspreadFirmwareUpdateResult.UpdateFail
        }
        adapter.listener?.onReturnUpdateFirmwareResult(result)
    }
}

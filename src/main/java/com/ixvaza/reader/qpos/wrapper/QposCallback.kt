/*
 * Turns each event raised through the QPOSService listener interface into one call to
 * logContext.start with a text label naming the event. Only onError, onRequestDisplay,
 * onRequestTransactionResult and onEmvICCExceptionData also put the event's value into that text.
 * The only state is the logContext reference passed to the constructor. Since no handler stores
 * arguments or calls the service, the handlers do not depend on each other and may be invoked in
 * any order. No member is marked final, so a subclass may override any handler; events it leaves
 * alone fall back to these log-only bodies.
 */
package com.ixvaza.reader.qpos.wrapper

import android.bluetooth.BluetoothDevice
import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogContext
import java.util.Hashtable

/**
 * Every callback of QPOSService.QPOSServiceListener is implemented here with a body that only
 * passes a fixed text to logContext.start. No handler keeps state, returns data or calls back into
 * the reader, so events arriving here change nothing beyond the log. QposServiceAdapterCallback
 * extends it and overrides the callbacks the reader acts on.
 */
open class QposCallback(private val logContext: LogContext) : QPOSService.QPOSServiceListener {

    /**
     * The table parameter is declared non-null with nullable keys and values; it is never read, so
     * its contents never reach the log.
     */
    override fun getMifareCardVersion(hashtable: Hashtable<String?, String?>) {
       //ignored
        logContext.start("Received (Ignored): getMifareCardVersion")
    }

    /**
     * Same pattern as getMifareCardVersion: only the event name is logged and the fast-read table
     * is left unread.
     */
    override fun getMifareFastReadData(hashtable: Hashtable<String?, String?>) {
//ignored
        logContext.start("Received (Ignored): getMifareFastReadData")
    }

    override fun getMifareReadData(hashtable: Hashtable<String?, String?>) {
       //ignored
        logContext.start("Received (Ignored): getMifareReadData")
    }

    /**
     * The Boolean argument is dropped, so a true and a false outcome produce the identical log
     * line.
     */
    override fun onAddKey(p0: Boolean) {
//ignored

        logContext.start("Received (Ignored): onAddKey")
    }

    /**
     * Neither the String nor the table of lists is read; one call yields one log line however many
     * entries the table holds.
     */
    override fun onBatchReadMifareCardResult(s: String, hashtable: Hashtable<String?, List<String?>?>) {
//ignored

        logContext.start("Received (Ignored): onBatchReadMifareCardResult")
    }

    /**
     * As with the batch read result, the written entries are not inspected, so the log shows only
     * that the event arrived.
     */
    override fun onBatchWriteMifareCardResult(s: String, hashtable: Hashtable<String?, List<String?>?>) {
//ignored
        logContext.start("Received (Ignored): onBatchWriteMifareCardResult")
    }

    override fun onBluetoothBoardStateResult(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onBluetoothBoardStateResult")
    }

    /**
     * The four bond callbacks log distinct labels, so which one fired can be read from the log,
     * but no bond state is recorded here.
     */
    override fun onBluetoothBondFailed() {
//ignored

        logContext.start("Received (Ignored): onBluetoothBondFailed")
    }

    override fun onBluetoothBondTimeout() {
//ignored
        logContext.start("Received (Ignored): onBluetoothBondTimeout")
    }

    override fun onBluetoothBonded() {
//ignored
        logContext.start("Received (Ignored): onBluetoothBonded")
    }

    override fun onBluetoothBonding() {
//ignored
        logContext.start("Received (Ignored): onBluetoothBonding")
    }

    /**
     * The MAC string is not logged or kept; only the event label is written.
     */
    override fun onCbcMacResult(s: String) {
//ignored
        logContext.start("Received (Ignored): onCbcMacResult")
    }

    override fun onConfirmAmountResult(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onConfirmAmountResult")
    }

    override fun onD20StatusResult(p0: String?) {
//ignored
        logContext.start("Received (Ignored): onD20StatusResult")
    }

    /**
     * The BluetoothDevice is neither stored nor logged, so devices found during a scan are not
     * collected anywhere by this class.
     */
    override fun onDeviceFound(bluetoothDevice: BluetoothDevice) {
//ignored
        logContext.start("Received (Ignored): onDeviceFound")
    }

    /**
     * Both the DoTradeResult and the optional table are dropped, so the label alone does not show
     * which result arrived; the table is declared nullable, so a null is accepted here.
     */
    override fun onDoTradeResult(
        doTradeResult: QPOSService.DoTradeResult,
        p1: Hashtable<String, String>?
    ) {
//ignored
        logContext.start("Received (Ignored): onDoTradeResult")
    }

    /**
     * The value is appended by string concatenation after a space in the literal: s = "X" logs
     * "Received (Ignored): onEmvICCExceptionData X". Because s is declared as non-null String, a
     * null passed from Java triggers Kotlin's parameter check and throws before this line runs.
     */
    override fun onEmvICCExceptionData(s: String) {
//ignored
        logContext.start("Received (Ignored): onEmvICCExceptionData "+s)
    }

    override fun onEncryptData(p0: Hashtable<String?, String?>?) {
//ignored
        logContext.start("Received (Ignored): onEncryptData")
    }

    /**
     * The error is written through its toString, so the log shows which error occurred even though
     * the label still says it is ignored.
     */
    override fun onError(error: QPOSService.Error) {
        logContext.start("Received (Ignored): onError: $error")
    }

    override fun onFinishMifareCardResult(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onFinishMifareCardResult")
    }

    override fun onGetBuzzerStatusResult(s: String) {
//ignored
        logContext.start("Received (Ignored): onGetBuzzerStatusResult")
    }

    /**
     * The card number string is not included in the message; only the event name is logged.
     */
    override fun onGetCardNoResult(s: String) {
//ignored
        logContext.start("Received (Ignored): onGetCardNoResult")
    }

    override fun onGetDevicePubKey(p0: String?) {
//ignored
        logContext.start("Received (Ignored): onGetDevicePubKey")
    }

    override fun onGetDeviceTestResult(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onGetDeviceTestResult")
    }

    /**
     * The Boolean and the String are both unused; the logged text is the same for every input.
     */
    override fun onGetInputAmountResult(p0: Boolean, s: String) {
//ignored
        logContext.start("Received (Ignored): onGetInputAmountResult")
    }

    override fun onGetKeyCheckValue(p0: MutableList<String?>?) {
//ignored
        logContext.start("Received (Ignored): onGetKeyCheckValue")
    }

    /**
     * The Int and both Strings are discarded; only the label is logged.
     */
    override fun onGetPosComm(p0: Int, s: String, s1: String) {
//ignored
        logContext.start("Received (Ignored): onGetPosComm")
    }

    override fun onGetShutDownTime(s: String) {
//ignored
        logContext.start("Received (Ignored): onGetShutDownTime")
    }

    override fun onGetSleepModeTime(s: String) {
//ignored
        logContext.start("Received (Ignored): onGetSleepModeTime")
    }

    override fun onLcdShowCustomDisplay(p0: Boolean) {
//ignored

        logContext.start("Received (Ignored): onLcdShowCustomDisplay")
    }

    override fun onOperateMifareCardResult(hashtable: Hashtable<String?, String?>) {
//ignored
        logContext.start("Received (Ignored): onOperateMifareCardResult")
    }

    /**
     * The result string is not logged or stored.
     */
    override fun onPinKey_TDES_Result(s: String) {
//ignored

        logContext.start("Received (Ignored): onPinKey_TDES_Result")
    }

    override fun onQposCertificateInfoResult(p0: MutableList<String?>?) {
//ignored
        logContext.start("Received (Ignored): onQposCertificateInfoResult")
    }

    override fun onQposDoGetTradeLog(s: String, s1: String) {
//ignored
        logContext.start("Received (Ignored): onQposDoGetTradeLog")
    }

    override fun onQposDoGetTradeLogNum(s: String) {
//ignored
        logContext.start("Received (Ignored): onQposDoGetTradeLogNum")
    }

    override fun onQposDoSetRsaPublicKey(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onQposDoSetRsaPublicKey")
    }

    override fun onQposDoTradeLog(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onQposDoTradeLog")
    }

    override fun onQposGenerateSessionKeysResult(hashtable: Hashtable<String?, String?>) {
//ignored
        logContext.start("Received (Ignored): onQposGenerateSessionKeysResult")
    }

    /**
     * posIdTable is not read, so the device identifiers it carries do not appear in the log.
     */
    override fun onQposIdResult(posIdTable: Hashtable<String, String>) {
//ignored
        logContext.start("Received (Ignored): onQposIdResult")
    }

    override fun onQposInfoResult(hashtable: Hashtable<String, String>) {
//ignored
        logContext.start("Received (Ignored): onQposInfoResult")
    }

    override fun onQposInitModeResult(p0: Boolean) {
//ignored
        logContext.start("Received (Ignored): onQposInitModeResult")
    }

    override fun onQposIsCardExist(p0: Boolean) {
//ignored

        logContext.start("Received (Ignored): onQposIsCardExist")
    }

    override fun onQposIsCardExistInOnlineProcess(p0: Boolean) {
//ignored

        logContext.start("Received (Ignored): onQposIsCardExistInOnlineProcess")
    }

    override fun onQposKsnResult(hashtable: Hashtable<String?, String?>) {
//ignored
        logContext.start("Received (Ignored): onQposKsnResult")
    }

    /**
     * Both Boolean arguments are ignored; all four combinations log the same line.
     */
    override fun onQposPinMapSyncResult(p0: Boolean, p1: Boolean) {
//ignored
        logContext.start("Received (Ignored): onQposPinMapSyncResult")
    }

    /**
     * The nullable list and the Int are unused, and null is accepted for the list.
     */
    override fun onQposRequestPinResult(p0: MutableList<String?>?, p1: Int) {
//ignored
        logContext.start("Received (Ignored): onQposRequestPinResult")
    }

    override fun onQposRequestPinStartResult(p0: MutableList<String?>?) {
//ignored
        logContext.start("Received (Ignored): onQposRequestPinStartResult")
    }

    override fun onQposTestCommandResult(p0: Boolean, p1: String?) {
//ignored
        logContext.start("Received (Ignored): onQposTestCommandResult")
    }

    override fun onQposTestResult(p0: Hashtable<String?, String?>?) {
//ignored
        logContext.start("Received (Ignored): onQposTestResult")
    }

    override fun onQposTestSelfCommandResult(p0: Boolean, p1: String?) {
//ignored
        logContext.start("Received (Ignored): onQposTestSelfCommandResult")
    }

    override fun onReadBusinessCardResult(p0: Boolean, s: String) {
//ignored
        logContext.start("Received (Ignored): onReadBusinessCardResult")
    }

    override fun onReadGasCardResult(p0: Boolean, p1: String?) {
//ignored
        logContext.start("Received (Ignored): onReadGasCardResult")
    }

    override fun onReadMifareCardResult(p0: Hashtable<String?, String?>?) {
//ignored
        logContext.start("Received (Ignored): onReadMifareCardResult")
    }

    /**
     * tlvString is not logged; a caller looking for the batch data in the log finds only the
     * label.
     */
    override fun onRequestBatchData(tlvString: String) {
//ignored
        logContext.start("Received (Ignored): onRequestBatchData")
    }

    override fun onRequestCalculateMac(s: String) {
//ignored
        logContext.start("Received (Ignored): onRequestCalculateMac")
    }

    override fun onRequestDevice() {
//ignored
        logContext.start("Received (Ignored): onRequestDevice")
    }

    override fun onRequestDeviceScanFinished() {
//ignored
        logContext.start("Received (Ignored): onRequestDeviceScanFinished")
    }

    /**
     * The message ends with a space followed by display's toString, so each display request is
     * distinguishable in the log.
     */
    override fun onRequestDisplay(display: QPOSService.Display) {
        logContext.start("Received (Ignored): onRequestDisplay $display")
    }

    override fun onRequestFinalConfirm() {
        // The literal has two spaces after the colon and ends with " {", so a log filter for this
        // event has to match that exact text.
        logContext.start("Received (Ignored):  onRequestFinalConfirm() {")
    }

    override fun onRequestGenerateTransportKey(p0: Hashtable<*, *>?) {

        // This label has no space between "Received" and "(Ignored)" and includes the parameter
        // list, so a filter on "Received (Ignored)" does not match this line.
        logContext.start("Received(Ignored): onRequestGenerateTransportKey(p0: Hashtable<*, *>?)")
    }

    override fun onRequestIsServerConnected() {
        // Same literal shape as onRequestFinalConfirm: a double space after the colon and a
        // trailing " {".
        logContext.start("Received (Ignored):  onRequestIsServerConnected() {")
    }

    /**
     * Both parameters are nullable and unused, so a null TransactionResult or String produces the
     * same log line as any other value.
     */
    override fun onRequestNFCBatchData(p0: QPOSService.TransactionResult?, p1: String?) {

        logContext.start("Received (Ignored): onRequestNFCBatchData")
    }

    /**
     * This and onRequestNoQposDetectedUnbond log separate labels, which lets the two no-device
     * cases be told apart in the log.
     */
    override fun onRequestNoQposDetected() {

        logContext.start("Received (Ignored): onRequestNoQposDetected")
    }

    override fun onRequestNoQposDetectedUnbond() {

        logContext.start("Received (Ignored): onRequestNoQposDetectedUnbond")
    }

    /**
     * Like most handlers here, the TLV string is not written into the log message. No online
     * reply is produced; the body ends after logging.
     */
    override fun onRequestOnlineProcess(tlvString: String) {

        logContext.start("Received (Ignored): onRequestOnlineProcess")
    }

    /**
     * No connected flag is kept, so this class cannot report connection state after this event.
     */
    override fun onRequestQposConnected() {
        logContext.start("Received (Ignored): onRequestQposConnected")
    }

    /**
     * Disconnection clears nothing because nothing is held; the label is the only effect.
     */
    override fun onRequestQposDisconnected() {
        logContext.start("Received (Ignored): onRequestQposDisconnected")
    }

    override fun onRequestSelectEmvApp(apps: ArrayList<String>) {
        // apps is not read and no application is chosen in this body; the logged text shows a
        // parameter list that differs from the declared ArrayList named apps.
        logContext.start("Received (Ignored):  onRequestSelectEmvApp(List<String> arrayList) {")
    }

    override fun onRequestSendTR31KeyResult(p0: Boolean) {
        logContext.start("Received (Ignored): onRequestSendTR31KeyResult")
    }

    /**
     * The body makes no call back to supply an amount; it only logs the label.
     */
    override fun onRequestSetAmount() {

        logContext.start("Received (Ignored): onRequestSetAmount")
    }

    /**
     * As with onRequestSetAmount, nothing is passed back; the label is the only effect.
     */
    override fun onRequestSetPin() {

        logContext.start("Received (Ignored): onRequestSetPin")
    }

    /**
     * The ByteArray is not read, so its size has no effect on the logged line.
     */
    override fun onRequestSignatureResult(bytes: ByteArray) {

        logContext.start("Received (Ignored): onRequestSignatureResult")
    }

    /**
     * No time value is supplied from this body.
     */
    override fun onRequestTime() {

        logContext.start("Received (Ignored): onRequestTime")
    }

    override fun onRequestTransactionLog(s: String) {

        logContext.start("Received (Ignored): onRequestTransactionLog")
    }

    /**
     * transactionResult is interpolated after a space, so each outcome appears by its toString in
     * the log.
     */
    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult) {

        logContext.start("Received (Ignored): onRequestTransactionResult $transactionResult")
    }

    override fun onRequestUpdateKey(s: String) {

        logContext.start("Received (Ignored): onRequestUpdateKey")
    }

    /**
     * The UpdateInformationResult is discarded; success and failure log the same line.
     */
    override fun onRequestUpdateWorkKeyResult(updateInformationResult: QPOSService.UpdateInformationResult) {

        logContext.start("Received (Ignored): onRequestUpdateWorkKeyResult")
    }

    override fun onRequestWaitingUser() {

        logContext.start("Received (Ignored): onRequestWaitingUser")
    }

    override fun onRetuenGetTR31Token(p0: String?) {

        logContext.start("Received (Ignored): onRetuenGetTR31Token")
    }

    override fun onReturnAESTransmissonKeyResult(p0: Boolean, p1: String?) {

        logContext.start("Received (Ignored): onReturnAESTransmissonKeyResult")
    }

    /**
     * Like onRequestGenerateTransportKey, this label lacks the space before "(Ignored)" and embeds
     * the parameter list.
     */
    override fun onReturnAnalyseDigEnvelop(p0: String?) {
        logContext.start("Received(Ignored): onReturnAnalyseDigEnvelop(p0: String?)")
    }

    override fun onReturnApduResult(p0: Boolean, s: String, p2: Int) {

        logContext.start("Received (Ignored): onReturnApduResult")
    }

    /**
     * The map is keyed by Int and never iterated, so its ordering plays no part here.
     */
    override fun onReturnBatchSendAPDUResult(linkedHashMap: LinkedHashMap<Int?, String?>) {

        logContext.start("Received (Ignored): onReturnBatchSendAPDUResult")
    }

    override fun onReturnConverEncryptedBlockFormat(p0: String?) {

        logContext.start("Received (Ignored): onReturnConverEncryptedBlockFormat")
    }

    override fun onReturnCustomConfigResult(p0: Boolean, s: String) {

        logContext.start("Received (Ignored): onReturnCustomConfigResult")
    }

    override fun onReturnD20SleepTimeResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnD20SleepTimeResult")
    }

    override fun onReturnDeviceCSRResult(p0: String?) {
        logContext.start("Received (Ignored): onReturnDeviceCSRResult")
    }

    override fun onReturnDeviceSigningCertResult(p0: String?, p1: String?) {

        logContext.start("Received (Ignored): onReturnDeviceSigningCertResult")
    }

    override fun onReturnDisplayQRCodeResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnDisplayQRCodeResult")
    }

    override fun onReturnDoInputCustomStr(
        p0: Boolean,
        p1: String?,
        p2: String?
    ) {
        // Same label shape as onReturnAnalyseDigEnvelop: no space before "(Ignored)" and the full
        // parameter list in the text.
        logContext.start("Received(Ignored): onReturnDoInputCustomStr(p0: Boolean, p1: String?, p2: String?)")
    }

    /**
     * The HashMap is not read; the key data it carries is not logged.
     */
    override fun onReturnDownloadRsaPublicKey(hashMap: HashMap<String?, String?>) {

        logContext.start("Received (Ignored): onReturnDownloadRsaPublicKey")
    }

    override fun onReturnGetConnectedShutDownTimeResult(p0: String?) {

        logContext.start("Received (Ignored): onReturnGetConnectedShutDownTimeResult")
    }

    /**
     * The nullable map is accepted and ignored, so a null or an empty map produces the same
     * output.
     */
    override fun onReturnGetCustomEMVListResult(p0: MutableMap<String?, String?>?) {
        logContext.start("Received (Ignored): onReturnGetCustomEMVListResult")
    }

    override fun onReturnGetEMVListResult(s: String) {

        logContext.start("Received (Ignored): onReturnGetEMVListResult")
    }

    override fun onReturnGetKeyBoardInputResult(p0: String?) {

        logContext.start("Received (Ignored): onReturnGetKeyBoardInputResult")
    }

    /**
     * The Int argument is not used or logged.
     */
    override fun onReturnGetPinInputResult(p0: Int) {

        logContext.start("Received (Ignored): onReturnGetPinInputResult")
    }

    /**
     * The nullable PIN result table is not read, so none of its values reach the log.
     */
    override fun onReturnGetPinResult(p0: Hashtable<String, String>?) {

        logContext.start("Received (Ignored): onReturnGetPinResult")
    }

    override fun onReturnGetQuickEmvResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnGetQuickEmvResult")
    }

    override fun onReturnMPUCardInfo(p0: Hashtable<String?, String?>?) {

        logContext.start("Received (Ignored): onReturnMPUCardInfo")
    }

    override fun onReturnNFCApduResult(p0: Boolean, s: String, p2: Int) {

        logContext.start("Received (Ignored): onReturnNFCApduResult")
    }

    /**
     * The Felica status is nullable and unused; power-off and power-on Felica results log separate
     * labels.
     */
    override fun onReturnPowerOffFelicaResult(p0: QPOSService.FelicaStatusCode?) {

        logContext.start("Received (Ignored): onReturnPowerOffFelicaResult")
    }

    override fun onReturnPowerOffIccResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnPowerOffIccResult")
    }

    override fun onReturnPowerOffNFCResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnPowerOffNFCResult")
    }

    override fun onReturnPowerOnFelicaResult(p0: QPOSService.FelicaStatusCode?) {

        logContext.start("Received (Ignored): onReturnPowerOnFelicaResult")
    }

    /**
     * All four arguments are discarded; only the label is written.
     */
    override fun onReturnPowerOnIccResult(
        p0: Boolean,
        s: String,
        s1: String,
        p3: Int
    ) {

        logContext.start("Received (Ignored): onReturnPowerOnIccResult")
    }

    /**
     * Mirrors onReturnPowerOnIccResult for the NFC case, with its own label.
     */
    override fun onReturnPowerOnNFCResult(
        p0: Boolean,
        s: String,
        s1: String,
        p3: Int
    ) {

        logContext.start("Received (Ignored): onReturnPowerOnNFCResult")
    }

    /**
     * A separate callback from onReturnRsaResult below; the two differ in letter case and in
     * parameter nullability, and each logs its own label.
     */
    override fun onReturnRSAResult(s: String) {

        logContext.start("Received (Ignored): onReturnRSAResult")
    }

    /**
     * The reversal TLV is not written into the log message and is not otherwise kept or
     * acted on.
     */
    override fun onReturnReversalData(tlv: String) {
        logContext.start("Received (Ignored): onReturnReversalData")
    }

    /**
     * This variant takes a nullable String, so a null is accepted without the parameter check that
     * applies to onReturnRSAResult.
     */
    override fun onReturnRsaResult(p0: String?) {
//ignored
        logContext.start("Received (Ignored): onReturnRsaResult")
    }

    /**
     * The status and both Strings are nullable and discarded.
     */
    override fun onReturnSendApduFelicaResult(p0: QPOSService.FelicaStatusCode?, p1: String?, p2: String?) {

        logContext.start("Received (Ignored): onReturnSendApduFelicaResult")
    }

    override fun onReturnServerCertResult(p0: String?, p1: String?) {

        logContext.start("Received (Ignored): onReturnServerCertResult")
    }

    override fun onReturnSetAESResult(p0: Boolean, p1: String?) {

        logContext.start("Received (Ignored): onReturnSetAESResult")
    }

    override fun onReturnSetConnectedShutDownTimeResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnSetConnectedShutDownTimeResult")
    }

    override fun onReturnSetMasterKeyResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnSetMasterKeyResult")
    }

    override fun onReturnSetSleepTimeResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnSetSleepTimeResult")
    }

    /**
     * The Boolean and the signature string are not logged.
     */
    override fun onReturnSignature(p0: Boolean, p1: String?) {

        logContext.start("Received (Ignored): onReturnSignature")
    }

    override fun onReturnSignatureAndCertificatesResult(p0: String?, p1: String?, p2: String?) {

        logContext.start("Received (Ignored): onReturnSignatureAndCertificatesResult")
    }

    override fun onReturnSpLogResult(p0: String?) {

        logContext.start("Received (Ignored): onReturnSpLogResult")
    }

    override fun onReturnStoreCertificatesResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnStoreCertificatesResult")
    }

    /**
     * All three parameters are nullable and unused, so version information is not recorded here.
     */
    override fun onReturnSyncVersionInfo(
        p0: QPOSService.FirmwareStatus?,
        p1: String?,
        p2: QPOSService.QposStatus?
    ) {

        logContext.start("Received (Ignored): onReturnSyncVersionInfo")
    }

    override fun onReturnUpdateEMVRIDResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnUpdateEMVRIDResult")
    }

    override fun onReturnUpdateEMVResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnUpdateEMVResult")
    }

    override fun onReturnUpdateIPEKResult(p0: Boolean) {

        logContext.start("Received (Ignored): onReturnUpdateIPEKResult")
    }

    /**
     * The cash-back table is not read.
     */
    override fun onReturniccCashBack(hashtable: Hashtable<String?, String?>) {

        logContext.start("Received (Ignored): onReturniccCashBack")
    }

    override fun onReturnupdateKeyByTR_31Result(p0: Boolean, p1: String?) {

        logContext.start("Received (Ignored): onReturnupdateKeyByTR_31Result")
    }

    override fun onSearchMifareCardResult(hashtable: Hashtable<String?, String?>) {

        logContext.start("Received (Ignored): onSearchMifareCardResult")
    }

    /**
     * The three buzzer result callbacks each log a distinct label and discard their Boolean.
     */
    override fun onSetBuzzerResult(p0: Boolean) {
        logContext.start("Received (Ignored): onSetBuzzerResult")
    }

    override fun onSetBuzzerStatusResult(p0: Boolean) {
        logContext.start("Received (Ignored): onSetBuzzerStatusResult")
    }

    override fun onSetBuzzerTimeResult(p0: Boolean) {
        logContext.start("Received (Ignored): onSetBuzzerTimeResult")
    }

    override fun onSetManagementKey(p0: Boolean) {

        logContext.start("Received (Ignored): onSetManagementKey")
    }

    /**
     * The table holds values of any type and is not read; only the label is logged.
     */
    override fun onSetParamsResult(p0: Boolean, hashtable: Hashtable<String?, Any?>) {

        logContext.start("Received (Ignored): onSetParamsResult")
    }

    override fun onSetPosBluConfig(p0: Boolean) {

        logContext.start("Received (Ignored): onSetPosBluConfig")
    }

    override fun onSetSleepModeTime(p0: Boolean) {

        logContext.start("Received (Ignored): onSetSleepModeTime")
    }

    /**
     * The nullable table is accepted and ignored.
     */
    override fun onSetVendorIDResult(p0: Boolean, p1: Hashtable<String?, Any?>?) {

        logContext.start("Received (Ignored): onSetVendorIDResult")
    }

    /**
     * No transaction state is cleared on cancellation, because this class holds none.
     */
    override fun onTradeCancelled() {

        logContext.start("Received (Ignored): onTradeCancelled")
    }

    override fun onUpdateMasterKeyResult(p0: Boolean, hashtable: Hashtable<String?, String?>) {

        logContext.start("Received (Ignored): onUpdateMasterKeyResult")
    }

    /**
     * The nullable result is discarded, so firmware update progress or outcome is not tracked
     * here.
     */
    override fun onUpdatePosFirmwareResult(p0: QPOSService.UpdateInformationResult?) {

        logContext.start("Received (Ignored): onUpdatePosFirmwareResult")
    }

    override fun onVerifyMifareCardResult(p0: Boolean) {

        logContext.start("Received (Ignored): onVerifyMifareCardResult")
    }

    /**
     * The String argument is not logged.
     */
    override fun onWaitingforData(s: String) {

        logContext.start("Received (Ignored): onWaitingforData")
    }

    override fun onWriteBusinessCardResult(p0: Boolean) {

        logContext.start("Received (Ignored): onWriteBusinessCardResult")
    }

    override fun onWriteGasCardResult(p0: Boolean) {

        logContext.start("Received (Ignored): onWriteGasCardResult")
    }

    override fun onWriteMifareCardResult(p0: Boolean) {

        logContext.start("Received (Ignored): onWriteMifareCardResult")
    }

    /**
     * The data string is not logged or forwarded.
     */
    override fun transferMifareData(s: String) {

        logContext.start("Received (Ignored): transferMifareData")
    }

    /**
     * The table is not inspected; only the label is written.
     */
    override fun verifyMifareULData(hashtable: Hashtable<String?, String?>) {

        logContext.start("Received (Ignored): verifyMifareULData")
    }

    override fun writeMifareULData(s: String) {

        logContext.start("Received (Ignored): writeMifareULData")
    }

    /**
     * Uses the runtime class, not this declaring class, so an instance of a subclass reports the
     * subclass's own name.
     */
    override fun toString(): String {
        // For a QposServiceAdapterCallback instance this returns "QposServiceAdapterCallback"; for
        // an anonymous subclass simpleName is null, and calling toString on that null yields the
        // text "null".
        return  this::class.simpleName.toString()
    }






}

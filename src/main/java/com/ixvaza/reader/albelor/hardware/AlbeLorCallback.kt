/*
 * Implements the MPOSService.MPOSServiceListener callbacks so that each one only sends a "Received
 * (Ignored)" message to the injected LogContext and does nothing else. The class is open and every
 * handler is an ordinary override, so a subclass can override just the events it acts on and leave
 * the rest to this logging. No state is kept besides the logContext passed in, and no handler
 * depends on another having run first.
 */
package com.ixvaza.reader.albelor.hardware

import android.bluetooth.BluetoothDevice
import com.ixvaza.cps.logger.context.LogContext
import com.albelor.xpos.MPOSService
import java.util.ArrayList
import java.util.Hashtable

/**
 * The logContext is the only dependency. Each handler calls its start method once with a fixed
 * text, and only a few handlers append an argument value.
 */
open class AlbeLorCallback(private val logContext:LogContext): MPOSService.MPOSServiceListener {

    /**
     * The success flag and result string are dropped, so any use of the custom config outcome has
     * to come from a subclass override.
     */
    override fun onReturnCustomConfigResult(isSuccess: Boolean, result: String?) {
        logContext.start("Received (Ignored):onReturnCustomConfigResult")
    }

    override fun onRequestWaitingUser() {
        logContext.start("Received (Ignored): onRequestWaitingUser")
    }

    /**
     * String concatenation calls toString on err, so the logged text is whatever that error
     * value's toString returns.
     */
    override fun onError(err: MPOSService.Error) {
        logContext.start("Received (Ignored):onError: " + err)
    }

    /**
     * Only retCode is logged. The cardInfo table is never read, so a null table causes no failure
     * here.
     */
    override fun onDoPollCardResult(retCode: MPOSService.DoPollCardResult, cardInfo: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onDoPollCardResult " + retCode)
    }

    override fun onRequestIsServerConnected() {
        logContext.start("Received (Ignored): onRequestIsServerConnected() {")
    }

    override fun onReturnNFCApduResult(result: Boolean, apdu: String?, apduLen: Int) {
        logContext.start("Received (Ignored):onReturnNFCApduResult")
    }

    /**
     * The Bluetooth bonding events (bonding, bonded, failed and timeout) are each logged on their
     * own, and no bonding state is tracked between them.
     */
    override fun onBluetoothBondFailed() {
        logContext.start("Received (Ignored):onBluetoothBondFailed")
    }

    override fun onReturnSetSleepTimeResult(result: Boolean) {
        logContext.start("Received (Ignored):onReturnSetSleepTimeResult")
    }

    /**
     * Only the callback name is logged, not the boolean result, so a failed master key update
     * looks the same in the log as a successful one.
     */
    override fun onReturnSetMasterKeyResult(result: Boolean) {
        logContext.start("Received (Ignored):onReturnSetMasterKeyResult")
    }

    override fun onBluetoothBondTimeout() {
        logContext.start("Received (Ignored):onBluetoothBondTimeout")
    }

    override fun onGetSleepModeTime(result: String?) {
        logContext.start("Received (Ignored):onGetSleepModeTime")
    }

    override fun onReturnSendMagicCmd(response: String?) {
        logContext.start("Received (Ignored):onReturnSendMagicCmd")
    }

    override fun onBluetoothBonding() {
        logContext.start("Received (Ignored):onBluetoothBonding")
    }

    override fun onGetShutDownTime(result: String?) {
        logContext.start("Received (Ignored):onGetShutDownTime")
    }

    override fun onGetCardNoResult(cardNo: String?) {
        logContext.start("Received (Ignored):onGetCardNoResult")
    }

    override fun onRequestUpdateWorkKeyResult(result: MPOSService.UpdateInformationResult?) {
        logContext.start("Received (Ignored):onRequestUpdateWorkKeyResult")
    }

    override fun onDeviceFound(btDevice: BluetoothDevice?) {
        logContext.start("Received (Ignored):onDeviceFound")
    }

    override fun onBluetoothBonded() {
        logContext.start("Received (Ignored):onBluetoothBonded")
    }

    override fun onRequestCalculateMac(result: String?) {
        logContext.start("Received (Ignored):onRequestCalculateMac")
    }

    override fun onRequestMposConnected() {
        logContext.start("Received (Ignored):onRequestMposConnected")
    }

    override fun onBluetoothBoardStateResult(result: Boolean) {
        logContext.start("Received (Ignored):onBluetoothBoardStateResult")
    }

    override fun onSetSleepModeTime(result: Boolean) {
        logContext.start("Received (Ignored):onSetSleepModeTime")
    }

    /**
     * The appList is not read and no application is chosen here. Any selection has to come from a
     * subclass override.
     */
    override fun onRequestSelectEmvApp(appList: ArrayList<String>) {
        logContext.start("Received (Ignored): onRequestSelectEmvApp(List<String> arrayList) {")
    }

    override fun onRequestDeviceScanFinished() {
        logContext.start("Received (Ignored):onRequestDeviceScanFinished")
    }

    /**
     * The tlv string is ignored, and no online result is sent back from this handler.
     */
    override fun onRequestOnlineProcess(tlv: String) {
        logContext.start("Received (Ignored):onRequestOnlineProcess")
    }

    override fun onRequestTransactionResult(transResult: MPOSService.TransactionResult) {
        logContext.start("Received (Ignored):onRequestTransactionResult " + transResult)
    }

    override fun onDoGetRandomNumberResult(result: String?) {
        logContext.start("Received (Ignored):onDoGetRandomNumberResult")
    }

    override fun onRequestNoMposDetected() {
        logContext.start("Received (Ignored):onRequestNoMposDetected")
    }

    /**
     * The text is appended through displayMsg's toString after a space. For example, a value whose
     * toString is X gives "Received (Ignored):onRequestDisplay X".
     */
    override fun onRequestDisplay(displayMsg: MPOSService.Display) {
        logContext.start("Received (Ignored):onRequestDisplay " + displayMsg)
    }

    override fun onMposDoSetRsaPublicKey(ret: Boolean) {
        logContext.start("Received (Ignored):onMposDoSetRsaPublicKey")
    }

    override fun onReturnReversalData(tlvData: String) {
        logContext.start("Received (Ignored):onReturnReversalData")
    }

    override fun onEmvICCExceptionData(tlv: String) {
        logContext.start("Received (Ignored):onEmvICCExceptionData")
    }

    override fun onSetParamsResult(success: Boolean, value: Hashtable<String, Any>?) {
        logContext.start("Received (Ignored):onSetParamsResult")
    }

    override fun onRequestUpdateKey(pdk: String?) {
        logContext.start("Received (Ignored):onRequestUpdateKey")
    }

    override fun onReturniccCashBack(result: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onReturniccCashBack")
    }

    override fun onReturnUpdateEMVRIDResult(result: Boolean) {
        logContext.start("Received (Ignored):onReturnUpdateEMVRIDResult")
    }

    override fun onRequestNoMposDetectedUnbond() {
        logContext.start("Received (Ignored):onRequestNoMposDetectedUnbond")
    }

    override fun onRequestSetPin() {
        logContext.start("Received (Ignored):onRequestSetPin")
    }

    /**
     * Here and in the PIN, KSN, session key and master key handlers below, the table contents are
     * never passed to the logger. Only the callback name is logged.
     */
    override fun onEncryptData(content: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onEncryptData")
    }

    override fun onReturnApduResult(result: Boolean, apdu: String?, apduLen: Int) {
        logContext.start("Received (Ignored):onReturnApduResult")
    }

    override fun onGetInputAmountResult(result: Boolean, amount: String?) {
        logContext.start("Received (Ignored):onGetInputAmountResult")
    }

    /**
     * amount and posId are joined straight after the name with no separator, and mode is left out.
     * For example, amount "100" with posId "P1" logs "Received (Ignored):onGetPosComm100P1".
     */
    override fun onGetPosComm(mode: Int, amount: String, posId: String) {
        logContext.start("Received (Ignored):onGetPosComm" + amount + posId)
    }

    override fun onMposKsnResult(ksnTable: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onMposKsnResult")
    }

    override fun onUpdatePosFirmwareResult(result: MPOSService.UpdateInformationResult?) {
        logContext.start("Received (Ignored):onUpdatePosFirmwareResult")
    }

    override fun onUpdateMasterKeyResult(result: Boolean, content: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onUpdateMasterKeyResult")
    }

    override fun onRequestSetAmount() {
        logContext.start("Received (Ignored):onRequestSetAmount")
    }

    override fun onConfirmAmountResult(confirmed: Boolean) {
        logContext.start("Received (Ignored):onConfirmAmountResult")
    }

    /**
     * Both result and currentIndex are dropped, so repeated update callbacks cannot be told apart
     * in the log.
     */
    override fun onReturnUpdateEMVAPPResult(result: MPOSService.UpdateEMVResult?, currentIndex: Int) {
        logContext.start("Received (Ignored):onReturnUpdateEMVAPPResult")
    }

    override fun onReturnGetPinResult(result: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onReturnGetPinResult")
    }

    /**
     * Unlike most handlers here, this one and onMposInfoResult take a non-null table, but neither
     * reads it.
     */
    override fun onMposIdResult(ksnTable: Hashtable<String, String>) {
        logContext.start("Received (Ignored):onMposIdResult")
    }

    override fun onSetManagementKey(result: Boolean) {
        logContext.start("Received (Ignored):onSetManagementKey")
    }

    override fun onCbcMacResult(result: String?) {
        logContext.start("Received (Ignored):onCbcMacResult")
    }

    override fun onMposGenerateSessionKeysResult(sessionKeys: Hashtable<String, String>?) {
        logContext.start("Received (Ignored):onMposGenerateSessionKeysResult")
    }

    override fun onMposIsCardExist(cardExist: Boolean) {
        logContext.start("Received (Ignored):onMposIsCardExist")
    }

    override fun onRequestMposDisconnected() {
        logContext.start("Received (Ignored):onRequestMposDisconnected")
    }

    override fun onRequestBatchData(tlv: String?) {
        logContext.start("Received (Ignored):onRequestBatchData")
    }

    /**
     * The signature image bytes are ignored, so a null array is accepted without error.
     */
    override fun onRequestSignatureResult(resultPhoto: ByteArray?) {
        logContext.start("Received (Ignored):onRequestSignatureResult")
    }

    override fun onRequestFinalConfirm() {
        logContext.start("Received (Ignored): onRequestFinalConfirm() {")
    }

    override fun onMposInfoResult(info: Hashtable<String, String>) {
        logContext.start("Received (Ignored):onMposInfoResult")
    }

    /**
     * The class is final, so this::class always resolves to AlbeLorCallback. The call to
     * toString() on the nullable simpleName would give "null" only for a class without a simple
     * name.
     */
    override fun toString(): String {
        // this::class gives the runtime class, so an instance of a subclass returns that
        // subclass's simple name. Calling toString on the nullable name gives "null" when there is
        // no simple name, as with an anonymous object.
        return this::class.simpleName.toString()
    }

}

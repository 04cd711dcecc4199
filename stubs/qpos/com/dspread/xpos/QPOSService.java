// Stand-in for the card reader vendor's SDK class com.dspread.xpos.QPOSService (not in the tree, not served):
// only the members this project calls, the nested types it names and the listener interface QposCallback
// overrides. It acts as one Bluetooth reader that a test switches on (switchOn) and hands cards to
// (presentCard, removeCard): it connects, reports its id and info, keeps the terminal configuration it is
// sent, waits for a card in the trade mode it is given, reports the card, asks for online processing with the
// card's TLV, takes the online result and reports the transaction result; it also takes a firmware image and
// restarts. Answers go to the listener through the Handler given to initListener, as from a device.
// It holds no keys: where a reader would encrypt (tracks, PIN block, online data) it sends the clear hex,
// each with a KSN it counts up; its cryptograms are SHA-256 digests of the transaction data.
package com.dspread.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Imitates the vendor's reader in memory; unlike a real reader, it sends its answers through post
 * and emit, which run them on the spot on the calling thread, inside the synchronized method, when
 * initListener was given no Handler.
 */
public class QPOSService {

    public enum CommunicationMode { BLUETOOTH }

    public enum EmvOption { START }

    public enum EMVDataOperation { update }

    public enum Error { DEVICE_BUSY, DEVICE_RESET, INPUT_INVALID_FORMAT, CMD_NOT_AVAILABLE, COMM_ERROR, TIMEOUT, CMD_TIMEOUT }

    public enum Display { INPUT_PIN_ING, CARD_REMOVED }

    public enum DoTradeResult {
        NFC_ONLINE, NFC_OFFLINE, ICC, MCR, NFC_DECLINED, NO_RESPONSE, NONE, NOT_ICC, BAD_SWIPE, NO_UPDATE_WORK_KEY,
        TRY_ANOTHER_INTERFACE, CARD_NOT_SUPPORT, PLS_SEE_PHONE
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK, NFC_TERMINATED, CARD_REMOVED,
        TRADE_LOG_FULL, TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED, CONTACTLESS_TRANSACTION_NOT_ALLOW, TRANS_TOKEN_INVALID,
        CARD_BLOCKED, APP_BLOCKED, MULTIPLE_CARDS
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR, UPDATE_LOWPOWER, UPDATING,
        USB_RECONNECTING
    }

    public enum CardTradeMode {
        SWIPE_TAP_INSERT_CARD, SWIPE_INSERT_CARD, ONLY_SWIPE_CARD, ONLY_INSERT_CARD, ONLY_TAP_CARD, TAP_INSERT_CARD
    }

    public enum TransactionType {
        GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE, PREAUTH,
        ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID, ECQ_INQUIRE_LOG, REFUND, UPDATE_PIN
    }

    public enum FelicaStatusCode {}

    public enum FirmwareStatus {}

    public enum QposStatus {}

    public interface QPOSServiceListener {
        void getMifareCardVersion(Hashtable<String, String> hashtable);
        void getMifareFastReadData(Hashtable<String, String> hashtable);
        void getMifareReadData(Hashtable<String, String> hashtable);
        void onAddKey(boolean p0);
        void onBatchReadMifareCardResult(String s, Hashtable<String, List<String>> hashtable);
        void onBatchWriteMifareCardResult(String s, Hashtable<String, List<String>> hashtable);
        void onBluetoothBoardStateResult(boolean p0);
        void onBluetoothBondFailed();
        void onBluetoothBondTimeout();
        void onBluetoothBonded();
        void onBluetoothBonding();
        void onCbcMacResult(String s);
        void onConfirmAmountResult(boolean p0);
        void onD20StatusResult(String p0);
        void onDeviceFound(BluetoothDevice bluetoothDevice);
        void onDoTradeResult(DoTradeResult doTradeResult, Hashtable<String, String> p1);
        void onEmvICCExceptionData(String s);
        void onEncryptData(Hashtable<String, String> p0);
        void onError(Error error);
        void onFinishMifareCardResult(boolean p0);
        void onGetBuzzerStatusResult(String s);
        void onGetCardNoResult(String s);
        void onGetDevicePubKey(String p0);
        void onGetDeviceTestResult(boolean p0);
        void onGetInputAmountResult(boolean p0, String s);
        void onGetKeyCheckValue(List<String> p0);
        void onGetPosComm(int p0, String s, String s1);
        void onGetShutDownTime(String s);
        void onGetSleepModeTime(String s);
        void onLcdShowCustomDisplay(boolean p0);
        void onOperateMifareCardResult(Hashtable<String, String> hashtable);
        void onPinKey_TDES_Result(String s);
        void onQposCertificateInfoResult(List<String> p0);
        void onQposDoGetTradeLog(String s, String s1);
        void onQposDoGetTradeLogNum(String s);
        void onQposDoSetRsaPublicKey(boolean p0);
        void onQposDoTradeLog(boolean p0);
        void onQposGenerateSessionKeysResult(Hashtable<String, String> hashtable);
        void onQposIdResult(Hashtable<String, String> posIdTable);
        void onQposInfoResult(Hashtable<String, String> hashtable);
        void onQposInitModeResult(boolean p0);
        void onQposIsCardExist(boolean p0);
        void onQposIsCardExistInOnlineProcess(boolean p0);
        void onQposKsnResult(Hashtable<String, String> hashtable);
        void onQposPinMapSyncResult(boolean p0, boolean p1);
        void onQposRequestPinResult(List<String> p0, int p1);
        void onQposRequestPinStartResult(List<String> p0);
        void onQposTestCommandResult(boolean p0, String p1);
        void onQposTestResult(Hashtable<String, String> p0);
        void onQposTestSelfCommandResult(boolean p0, String p1);
        void onReadBusinessCardResult(boolean p0, String s);
        void onReadGasCardResult(boolean p0, String p1);
        void onReadMifareCardResult(Hashtable<String, String> p0);
        void onRequestBatchData(String tlvString);
        void onRequestCalculateMac(String s);
        void onRequestDevice();
        void onRequestDeviceScanFinished();
        void onRequestDisplay(Display display);
        void onRequestFinalConfirm();
        void onRequestGenerateTransportKey(Hashtable<?, ?> p0);
        void onRequestIsServerConnected();
        void onRequestNFCBatchData(TransactionResult p0, String p1);
        void onRequestNoQposDetected();
        void onRequestNoQposDetectedUnbond();
        void onRequestOnlineProcess(String tlvString);
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onRequestSelectEmvApp(ArrayList<String> apps);
        void onRequestSendTR31KeyResult(boolean p0);
        void onRequestSetAmount();
        void onRequestSetPin();
        void onRequestSignatureResult(byte[] bytes);
        void onRequestTime();
        void onRequestTransactionLog(String s);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onRequestUpdateKey(String s);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult);
        void onRequestWaitingUser();
        void onRetuenGetTR31Token(String p0);
        void onReturnAESTransmissonKeyResult(boolean p0, String p1);
        void onReturnAnalyseDigEnvelop(String p0);
        void onReturnApduResult(boolean p0, String s, int p2);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap);
        void onReturnConverEncryptedBlockFormat(String p0);
        void onReturnCustomConfigResult(boolean p0, String s);
        void onReturnD20SleepTimeResult(boolean p0);
        void onReturnDeviceCSRResult(String p0);
        void onReturnDeviceSigningCertResult(String p0, String p1);
        void onReturnDisplayQRCodeResult(boolean p0);
        void onReturnDoInputCustomStr(boolean p0, String p1, String p2);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap);
        void onReturnGetConnectedShutDownTimeResult(String p0);
        void onReturnGetCustomEMVListResult(Map<String, String> p0);
        void onReturnGetEMVListResult(String s);
        void onReturnGetKeyBoardInputResult(String p0);
        void onReturnGetPinInputResult(int p0);
        void onReturnGetPinResult(Hashtable<String, String> p0);
        void onReturnGetQuickEmvResult(boolean p0);
        void onReturnMPUCardInfo(Hashtable<String, String> p0);
        void onReturnNFCApduResult(boolean p0, String s, int p2);
        void onReturnPowerOffFelicaResult(FelicaStatusCode p0);
        void onReturnPowerOffIccResult(boolean p0);
        void onReturnPowerOffNFCResult(boolean p0);
        void onReturnPowerOnFelicaResult(FelicaStatusCode p0);
        void onReturnPowerOnIccResult(boolean p0, String s, String s1, int p3);
        void onReturnPowerOnNFCResult(boolean p0, String s, String s1, int p3);
        void onReturnRSAResult(String s);
        void onReturnReversalData(String tlv);
        void onReturnRsaResult(String p0);
        void onReturnSendApduFelicaResult(FelicaStatusCode p0, String p1, String p2);
        void onReturnServerCertResult(String p0, String p1);
        void onReturnSetAESResult(boolean p0, String p1);
        void onReturnSetConnectedShutDownTimeResult(boolean p0);
        void onReturnSetMasterKeyResult(boolean p0);
        void onReturnSetSleepTimeResult(boolean p0);
        void onReturnSignature(boolean p0, String p1);
        void onReturnSignatureAndCertificatesResult(String p0, String p1, String p2);
        void onReturnSpLogResult(String p0);
        void onReturnStoreCertificatesResult(boolean p0);
        void onReturnSyncVersionInfo(FirmwareStatus p0, String p1, QposStatus p2);
        void onReturnUpdateEMVRIDResult(boolean p0);
        void onReturnUpdateEMVResult(boolean p0);
        void onReturnUpdateIPEKResult(boolean p0);
        void onReturniccCashBack(Hashtable<String, String> hashtable);
        void onReturnupdateKeyByTR_31Result(boolean p0, String p1);
        void onSearchMifareCardResult(Hashtable<String, String> hashtable);
        void onSetBuzzerResult(boolean p0);
        void onSetBuzzerStatusResult(boolean p0);
        void onSetBuzzerTimeResult(boolean p0);
        void onSetManagementKey(boolean p0);
        void onSetParamsResult(boolean p0, Hashtable<String, Object> hashtable);
        void onSetPosBluConfig(boolean p0);
        void onSetSleepModeTime(boolean p0);
        void onSetVendorIDResult(boolean p0, Hashtable<String, Object> p1);
        void onTradeCancelled();
        void onUpdateMasterKeyResult(boolean p0, Hashtable<String, String> hashtable);
        void onUpdatePosFirmwareResult(UpdateInformationResult p0);
        void onVerifyMifareCardResult(boolean p0);
        void onWaitingforData(String s);
        void onWriteBusinessCardResult(boolean p0);
        void onWriteGasCardResult(boolean p0);
        void onWriteMifareCardResult(boolean p0);
        void transferMifareData(String s);
        void verifyMifareULData(Hashtable<String, String> hashtable);
        void writeMifareULData(String s);
    }

    /**
     * A card as the test presents it: how it meets the reader, its EMV data as TLV hex (the reader reads
     * 57 track 2 equivalent data, 5F20 holder name, 5F24 expiry and whatever else the card holds) and the
     * PIN its holder types on the reader (null: the holder types none).
     */
    public static final class Card {
        public enum Entry { INSERT, SWIPE, TAP }

        final Entry entry;
        final Map<String, String> tags;
        final String pin;

        public Card(Entry entry, String tlv, String pin) {
            this.entry = entry;
            this.tags = parseTlv(tlv);
            this.pin = pin;
        }

        String track2() {
            String t2 = tags.getOrDefault("57", "");
            return t2.endsWith("F") ? t2.substring(0, t2.length() - 1) : t2;
        }

        String pan() {
            String t2 = track2();
            return t2.contains("D") ? t2.substring(0, t2.indexOf('D')) : t2;
        }

        String afterSeparator() {
            String t2 = track2();
            return t2.substring(t2.indexOf('D') + 1);
        }
    }

    private static QPOSService instance;

    /**
     * The mode argument is ignored, and every mode gets the same single instance, whereas the
     * vendor's class sets up its link for the communication mode it is given.
     */
    public static synchronized QPOSService getInstance(CommunicationMode mode) {
        if (instance == null) instance = new QPOSService();
        return instance;
    }

    // The device as the test set it up
    private String address;
    private String posId;
    private Hashtable<String, String> info = new Hashtable<>();
    private Card card;
    private Card lastRead;

    private Handler handler;
    private QPOSServiceListener listener;
    private Context context;
    private boolean connected;
    private boolean waiting;
    private boolean awaitingTime;
    private boolean onlinePending;
    private int trade;
    private CardTradeMode tradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private String amount = "0";
    private String currency = "0";
    private TransactionType transactionType = TransactionType.GOODS;
    private String time;
    private String formatId = "0000";
    private int selectedApp;
    private final Map<String, String> terminalTags = new LinkedHashMap<>();
    private String emvAppCfg;
    private String emvCapkCfg;
    private String emvXml;
    private final Map<String, String> session = new LinkedHashMap<>();
    private int ksnCounter;
    private int atc;
    private byte[] firmware;
    private int written;
    private final SecureRandom random = new SecureRandom();

    /**
     * Powers the reader on at the given Bluetooth address, with the id and info it reports. Any link to a host from
     * before is gone, so the host's listener is dropped too.
     */
    public synchronized void switchOn(String address, String posId, Hashtable<String, String> info) {
        handler = null;
        listener = null;
        this.address = address;
        this.posId = posId;
        this.info = new Hashtable<>(info);
        connected = false;
        waiting = false;
        onlinePending = false;
        card = null;
        lastRead = null;
        terminalTags.clear();
        session.clear();
    }

    /** The holder inserts, swipes or taps a card; a reader waiting for that kind of card reads it. */
    public synchronized void presentCard(Card card) {
        this.card = card;
        post(this::detect);
    }

    /** The holder takes the inserted card out. */
    public synchronized void removeCard() {
        boolean inserted = card != null && card.entry == Card.Entry.INSERT;
        card = null;
        if (inserted) emit(l -> l.onRequestDisplay(Display.CARD_REMOVED));
    }

    /** Whether the reader waits for a card (doCheckCard), i.e. prompts the holder to present one. */
    public synchronized boolean isWaitingForCard() {
        return waiting;
    }

    /** The EMV application and CA key configuration the reader holds (null before any). */
    public synchronized String[] getEmvBinConfig() {
        return new String[]{emvAppCfg, emvCapkCfg};
    }

    public void setConext(Context context) {
        this.context = context;
    }

    public synchronized void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public synchronized void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    public QPOSServiceListener getListener() {
        return listener;
    }

    public void clearBluetoothBuffer() {
        session.clear();
    }

    public synchronized void connectBluetoothDevice(boolean autoConnect, int timeout, String mac) {
        if (address != null && address.equalsIgnoreCase(mac)) {
            connected = true;
            emit(QPOSServiceListener::onRequestQposConnected);
        } else {
            emit(QPOSServiceListener::onRequestNoQposDetected);
        }
    }

    public synchronized void disconnectBT() {
        connected = false;
        waiting = false;
        emit(QPOSServiceListener::onRequestQposDisconnected);
    }

    public synchronized void getQposId() {
        Hashtable<String, String> id = new Hashtable<>();
        id.put("posId", posId);
        emit(l -> l.onQposIdResult(id));
    }

    public synchronized void getQposInfo() {
        Hashtable<String, String> copy = new Hashtable<>(info);
        emit(l -> l.onQposInfoResult(copy));
    }

    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public String getFormatId() {
        return formatId;
    }

    public synchronized void updateEmvAPP(EMVDataOperation operation, ArrayList<String> tags) {
        Map<String, String> parsed = new LinkedHashMap<>();
        boolean ok = true;
        for (String tagAndValue : tags) {
            int tagLength = tagLength(tagAndValue, 0);
            String value = tagLength < 0 ? "" : tagAndValue.substring(tagLength);
            ok &= tagLength > 0 && !value.isEmpty() && value.length() % 2 == 0 && isHex(value);
            if (ok) parsed.put(tagAndValue.substring(0, tagLength).toUpperCase(Locale.ROOT), value);
        }
        if (ok) terminalTags.putAll(parsed);
        boolean result = ok;
        emit(l -> l.onReturnUpdateEMVResult(result));
    }

    public synchronized void updateEmvAPPByTlv(EMVDataOperation operation, String tlv) {
        Map<String, String> parsed = parseTlv(tlv);
        if (!parsed.isEmpty()) terminalTags.putAll(parsed);
        emit(l -> l.onReturnUpdateEMVResult(!parsed.isEmpty()));
    }

    public synchronized void updateEmvConfig(String emvAppCfg, String emvCapkCfg) {
        boolean ok = !emvAppCfg.isEmpty() && !emvCapkCfg.isEmpty();
        if (ok) {
            this.emvAppCfg = emvAppCfg;
            this.emvCapkCfg = emvCapkCfg;
        }
        emit(l -> l.onReturnCustomConfigResult(ok, ok ? "" : "empty configuration"));
    }

    public synchronized void updateEMVConfigByXml(String xml) {
        boolean ok = xml.trim().startsWith("<");
        if (ok) emvXml = xml;
        emit(l -> l.onReturnCustomConfigResult(ok, ok ? "" : "not an XML configuration"));
    }

    /**
     * This does nothing here, whereas the vendor's class sets whether the reader shows the amount
     * with a decimal point.
     */
    public void setAmountPoint(boolean point) {
    }

    public synchronized void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        this.amount = amount;
        this.currency = currencyCode;
        this.transactionType = type;
    }

    /**
     * This does nothing here, whereas the vendor's class sets the currency symbol that the reader
     * shows next to the amount.
     */
    public void setAmountIcon(String icon) {
    }

    /**
     * The timeout is ignored, and the answer comes at once from this object's own state; only an
     * inserted card counts, so a card that was swiped or tapped gives false.
     */
    public synchronized boolean isCardExist(int timeout) {
        return card != null && card.entry == Card.Entry.INSERT;
    }

    public synchronized void setCardTradeMode(CardTradeMode mode) {
        tradeMode = mode;
    }

    /** Waits up to timeout seconds for a card the trade mode accepts; a card already there is read at once. */
    public synchronized void doCheckCard(int timeout) {
        waiting = true;
        int thisTrade = ++trade;
        post(this::detect);
        // Without a Handler, no timeout is scheduled, so a reader with no card to read keeps
        // waiting until resetPosStatus or disconnectBT, rather than reporting TIMEOUT as the
        // vendor's reader does.
        if (handler != null) {
            handler.postDelayed(() -> {
                synchronized (this) {
                    if (!waiting || trade != thisTrade) return;
                    waiting = false;
                }
                emit(l -> l.onError(Error.TIMEOUT));
            }, timeout * 1000L);
        }
    }

    private synchronized void detect() {
        Card c = card;
        if (!waiting || c == null || !tradeMode.name().contains(c.entry.name())) return;
        waiting = false;
        session.clear();
        if (c.entry == Card.Entry.INSERT) {
            emit(l -> l.onDoTradeResult(DoTradeResult.ICC, null));
            return;
        }
        // A swiped or tapped card leaves the reader at once
        card = null;
        lastRead = c;
        Hashtable<String, String> data = new Hashtable<>();
        data.put("maskedPAN", maskedPan(c.pan(), '*'));
        data.put("expiryDate", c.afterSeparator().substring(0, 4));
        data.put("serviceCode", c.afterSeparator().substring(4, 7));
        if (c.tags.containsKey("5F20")) data.put("cardholderName", ascii(c.tags.get("5F20")));
        if (c.entry == Card.Entry.SWIPE) {
            data.put("encTrack2", c.track2());
            data.put("trackksn", nextKsn());
            emit(l -> l.onDoTradeResult(DoTradeResult.MCR, data));
        } else {
            buildSession(c, "1F0302");
            emit(l -> l.onDoTradeResult(DoTradeResult.NFC_ONLINE, data));
        }
    }

    public synchronized void doEmvApp(EmvOption option) {
        if (card == null || card.entry != Card.Entry.INSERT) {
            emit(l -> l.onRequestTransactionResult(TransactionResult.NOT_ICC));
            return;
        }
        awaitingTime = true;
        emit(QPOSServiceListener::onRequestTime);
    }

    public synchronized void sendTime(String terminalTime) {
        time = terminalTime;
        if (!awaitingTime) return;
        awaitingTime = false;
        Card c = card;
        if (c == null) {
            emit(l -> l.onRequestTransactionResult(TransactionResult.CARD_REMOVED));
            return;
        }
        if (c.pin != null) emit(l -> l.onRequestDisplay(Display.INPUT_PIN_ING));
        buildSession(c, c.pin != null ? "420300" : "1E0300");
        if (c.pin != null) {
            session.put("C7", pinBlock(c.pin, c.pan()));
            session.put("C1", nextKsn());
        }
        onlinePending = true;
        String tlv = tlvOf(session);
        emit(l -> l.onRequestOnlineProcess(tlv));
    }

    /**
     * The index is only stored: this stub never sends onRequestSelectEmvApp, and no code here
     * reads selectedApp, whereas the vendor's class passes the choice on to the reader.
     */
    public void selectEmvApp(int index) {
        selectedApp = index;
    }

    /**
     * This does nothing here, whereas the vendor's class sends the answer to the reader that asked
     * through onRequestIsServerConnected, which this stub never sends.
     */
    public void isServerConnected(boolean connected) {
    }

    /**
     * This does nothing here, whereas the vendor's class sends the holder's confirmation to the
     * reader that asked through onRequestFinalConfirm, which this stub never sends.
     */
    public void finalConfirm(boolean confirmed) {
    }

    /** Takes the issuer's answer (tag 8A "00" approves) and lets the card finish the transaction. */
    public synchronized void sendOnlineProcessResult(String tlv) {
        if (!onlinePending) {
            emit(l -> l.onRequestTransactionResult(TransactionResult.TERMINATED));
            return;
        }
        onlinePending = false;
        String arc = parseTlv(tlv).get("8A");
        boolean approved = "3030".equals(arc);
        if (arc != null) session.put("8A", arc);
        session.put("9F27", approved ? "40" : "00");
        session.put("9F26", digest(session.get("9F26") + arc));
        TransactionResult result = approved ? TransactionResult.APPROVED : TransactionResult.DECLINED;
        emit(l -> l.onRequestTransactionResult(result));
    }

    public synchronized Hashtable<String, String> getICCTag(int cardType, int tagCount, String tags) {
        StringBuilder tlv = new StringBuilder();
        for (int i = 0; i < tags.length(); ) {
            int length = tagLength(tags, i);
            if (length <= 0) break;
            String tag = tags.substring(i, i + length).toUpperCase(Locale.ROOT);
            if (session.containsKey(tag)) tlv.append(tlv(tag, session.get(tag)));
            i += length;
        }
        Hashtable<String, String> result = new Hashtable<>();
        result.put("tlv", tlv.toString());
        return result;
    }

    public synchronized Hashtable<String, String> getNfcBatchData() {
        Hashtable<String, String> result = new Hashtable<>();
        result.put("tlv", tlvOf(session));
        return result;
    }

    /** The holder of the last card read types its PIN on the reader; no PIN gives a result without a block. */
    public synchronized void getPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int timeout) {
        Hashtable<String, String> result = new Hashtable<>();
        Card c = lastRead;
        if (c != null && c.pin != null && c.pin.length() <= maxLen) {
            result.put("pinBlock", pinBlock(c.pin, c.pan()));
            result.put("pinKsn", nextKsn());
        }
        emit(l -> l.onReturnGetPinResult(result));
    }

    /** Ends the trade in progress; a reader that was waiting for a card or in a card exchange reports DEVICE_RESET. */
    public synchronized boolean resetPosStatus() {
        boolean inTrade = waiting || awaitingTime || onlinePending;
        waiting = false;
        awaitingTime = false;
        onlinePending = false;
        if (inTrade) emit(l -> l.onError(Error.DEVICE_RESET));
        return true;
    }

    /** Starts writing the image; 0 when the reader at mac takes it. The reader restarts once it is written. */
    public synchronized int updatePosFirmware(byte[] data, String mac) {
        if (!connected || !mac.equalsIgnoreCase(address) || data.length == 0) return -1;
        firmware = data;
        written = 0;
        post(this::writeFirmwareBlock);
        return 0;
    }

    public synchronized int getUpdateProgress() {
        return firmware == null ? 0 : written * 100 / firmware.length;
    }

    private synchronized void writeFirmwareBlock() {
        written = Math.min(firmware.length, written + 4096);
        if (written < firmware.length) {
            emit(l -> l.onUpdatePosFirmwareResult(UpdateInformationResult.UPDATING));
            post(this::writeFirmwareBlock);
            return;
        }
        emit(l -> l.onUpdatePosFirmwareResult(UpdateInformationResult.UPDATE_SUCCESS));
        post(() -> {
            synchronized (this) {
                connected = false;
            }
        });
    }

    private void buildSession(Card c, String cvmResults) {
        session.clear();
        session.putAll(terminalTags);
        session.putAll(c.tags);
        String now = time != null ? time : new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
        session.put("9F02", String.format(Locale.ROOT, "%12s", amount.replaceAll("[^0-9]", "")).replace(' ', '0'));
        session.put("5F2A", String.format(Locale.ROOT, "%4s", currency).replace(' ', '0'));
        session.put("9A", now.substring(2, 8));
        session.put("9F21", now.substring(8, 14));
        session.put("9C", transactionType == TransactionType.REFUND ? "20" : "00");
        session.put("9F37", String.format(Locale.ROOT, "%08X", random.nextInt()));
        session.put("9F36", String.format(Locale.ROOT, "%04X", ++atc & 0xFFFF));
        session.put("9F34", c.tags.getOrDefault("9F34", cvmResults));
        session.put("9F27", "80");
        session.put("9F26", digest(session.get("9F02") + session.get("5F2A") + session.get("9A") + session.get("9C")
                + session.get("9F37") + session.get("9F36") + c.pan()));
        String pan = c.pan();
        String maskedPan = maskedPan(pan, 'F');
        session.put("C4", maskedPan.length() % 2 == 0 ? maskedPan : maskedPan + "F");
        session.put("C0", nextKsn());
        session.put("C2", c.tags.getOrDefault("57", ""));
    }

    private String nextKsn() {
        return String.format(Locale.ROOT, "FFFF%s%06X", String.format(Locale.ROOT, "%10s", posId).replace(' ', '0')
                .substring(0, 10).toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "0"), ++ksnCounter);
    }

    private void post(Runnable task) {
        if (handler != null) handler.post(task);
        else task.run();
    }

    private void emit(Consumer<QPOSServiceListener> callback) {
        post(() -> {
            QPOSServiceListener l = listener;
            if (l != null) callback.accept(l);
        });
    }

    private static String maskedPan(String pan, char mask) {
        if (pan.length() < 10) return pan;
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) masked.append(mask);
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 rightmost PAN digits without the check digit. */
    private static String pinBlock(String pin, String pan) {
        String pinField = String.format(Locale.ROOT, "0%X%s", pin.length(), pin);
        pinField = (pinField + "FFFFFFFFFFFFFFFF").substring(0, 16);
        String panDigits = pan.substring(0, pan.length() - 1);
        String panField = "0000" + panDigits.substring(Math.max(0, panDigits.length() - 12));
        panField = String.format(Locale.ROOT, "%16s", panField).replace(' ', '0');
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            block.append(Integer.toHexString(Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)));
        }
        return block.toString().toUpperCase(Locale.ROOT);
    }

    private static String digest(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) hex.append(String.format(Locale.ROOT, "%02X", hash[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ascii(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    private static boolean isHex(String s) {
        return s.matches("[0-9A-Fa-f]*");
    }

    /** Length in hex characters of the BER tag at from, or -1 when none can be read there. */
    private static int tagLength(String hex, int from) {
        int i = from;
        if (hex.length() < i + 2 || !isHex(hex.substring(i, i + 2))) return -1;
        boolean more = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F;
        i += 2;
        while (more) {
            if (hex.length() < i + 2 || !isHex(hex.substring(i, i + 2))) return -1;
            more = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0;
            i += 2;
        }
        return i - from;
    }

    /** Tag to value of a TLV string (primitive tags, as the reader keeps them); empty when it does not parse. */
    static Map<String, String> parseTlv(String hex) {
        Map<String, String> tags = new LinkedHashMap<>();
        int i = 0;
        try {
            while (i < hex.length()) {
                int tagLength = tagLength(hex, i);
                if (tagLength < 0) return new LinkedHashMap<>();
                String tag = hex.substring(i, i + tagLength).toUpperCase(Locale.ROOT);
                i += tagLength;
                int length = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if (length > 0x80) {
                    int count = length - 0x80;
                    length = Integer.parseInt(hex.substring(i, i + 2 * count), 16);
                    i += 2 * count;
                }
                String value = hex.substring(i, i + 2 * length);
                if (!isHex(value)) return new LinkedHashMap<>();
                tags.put(tag, value.toUpperCase(Locale.ROOT));
                i += 2 * length;
            }
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
        return tags;
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String lengthHex = length < 0x80 ? String.format(Locale.ROOT, "%02X", length)
                : length < 0x100 ? String.format(Locale.ROOT, "81%02X", length) : String.format(Locale.ROOT, "82%04X", length);
        return tag + lengthHex + value;
    }

    private static String tlvOf(Map<String, String> tags) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> entry : tags.entrySet()) tlv.append(tlv(entry.getKey(), entry.getValue()));
        return tlv.toString();
    }
}

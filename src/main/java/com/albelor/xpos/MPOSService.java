package com.albelor.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The driver: owns the Bluetooth communicator, MPOSCommands and EmvTradeHandler, runs their blocking exchanges one
 * after another on its worker thread, keeps the session state they read, and relays their results to the
 * MPOSServiceListener (through the Handler given to initListener, or on the worker thread without one).
 */
public class MPOSService {

    public enum CommunicationMode { BLUETOOTH }

    public enum BTCONNTYPE { AUTO }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    public enum EMVDataOperation { Clear, Delete, Add }

    public enum Error {
        DEVICE_BUSY, DEVICE_RESET, INPUT_INVALID_FORMAT, COMM_ERROR, CMD_NOT_AVAILABLE, TIMEOUT, CMD_TIMEOUT,
        ICC_ONLINE_TIMEOUT, UNKNOWN
    }

    public enum Display { TRANSACTION_TERMINATED, PLEASE_WAIT, PIN_OK, PROCESSING }

    public enum DoPollCardResult {
        ICC, MCR, BAD_SWIPE, NO_RESPONSE, TRY_ANOTHER_CARD, NO_UPDATE_WORK_KEY, TRY_ANOTHER_INTERFACE, NFC_OFFLINE,
        NFC_ONLINE, NFC_DECLINED, NONE, TERMINATED, NOT_ICC, PLEASE_TRY_AGAIN, PLEASE_SEE_PHONE
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK, NFC_TERMINATED,
        CARD_REMOVED, TRADE_LOG_FULL
    }

    public enum UpdateEMVResult {
        UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_EMV_AID_FAIL, UPDATE_EMV_CAPK_FAIL, UPDATE_EMV_TERMIANL_CFG_FAIL,
        UPDATE_EMV_ADDITIONAL_AID_FAIL
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR, UPDATE_LOWPOWER, UPDATING,
        USB_RECONNECTING
    }

    public enum TransactionType {
        GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE, PREAUTH,
        REFUND, UPDATE_PIN, ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID,
        ECQ_INQUIRE_LOG
    }

    public enum CardTradeMode { SWIPE_TAP_INSERT_CARD, SWIPE_INSERT_CARD, ONLY_SWIPE_CARD, ONLY_INSERT_CARD, ONLY_TAP_CARD }

    public interface MPOSServiceListener {
        void onReturnCustomConfigResult(boolean isSuccess, String result);
        void onRequestWaitingUser();
        void onError(Error error);
        void onDoPollCardResult(DoPollCardResult result, Hashtable<String, String> cardInfo);
        void onRequestIsServerConnected();
        void onReturnNFCApduResult(boolean result, String apdu, int apduLen);
        void onBluetoothBondFailed();
        void onReturnSetSleepTimeResult(boolean result);
        void onReturnSetMasterKeyResult(boolean result);
        void onBluetoothBondTimeout();
        void onGetSleepModeTime(String result);
        void onReturnSendMagicCmd(String response);
        void onBluetoothBonding();
        void onGetShutDownTime(String result);
        void onGetCardNoResult(String cardNo);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
        void onDeviceFound(BluetoothDevice device);
        void onBluetoothBonded();
        void onRequestCalculateMac(String result);
        void onRequestMposConnected();
        void onBluetoothBoardStateResult(boolean result);
        void onSetSleepModeTime(boolean result);
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onRequestDeviceScanFinished();
        void onRequestOnlineProcess(String tlv);
        void onRequestTransactionResult(TransactionResult result);
        void onDoGetRandomNumberResult(String result);
        void onRequestNoMposDetected();
        void onRequestDisplay(Display display);
        void onMposDoSetRsaPublicKey(boolean result);
        void onReturnReversalData(String tlv);
        void onEmvICCExceptionData(String tlv);
        void onSetParamsResult(boolean success, Hashtable<String, Object> value);
        void onRequestUpdateKey(String key);
        void onReturniccCashBack(Hashtable<String, String> result);
        void onReturnUpdateEMVRIDResult(boolean result);
        void onRequestNoMposDetectedUnbond();
        void onRequestSetPin();
        void onEncryptData(Hashtable<String, String> content);
        void onReturnApduResult(boolean result, String apdu, int apduLen);
        void onGetInputAmountResult(boolean result, String amount);
        void onGetPosComm(int mode, String amount, String posId);
        void onMposKsnResult(Hashtable<String, String> ksn);
        void onUpdatePosFirmwareResult(UpdateInformationResult result);
        void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> content);
        void onRequestSetAmount();
        void onConfirmAmountResult(boolean confirmed);
        void onReturnUpdateEMVAPPResult(UpdateEMVResult result, int currentIndex);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onMposIdResult(Hashtable<String, String> id);
        void onSetManagementKey(boolean result);
        void onCbcMacResult(String result);
        void onMposGenerateSessionKeysResult(Hashtable<String, String> sessionKeys);
        void onMposIsCardExist(boolean cardExist);
        void onRequestMposDisconnected();
        void onRequestBatchData(String tlv);
        void onRequestSignatureResult(byte[] photo);
        void onRequestFinalConfirm();
        void onMposInfoResult(Hashtable<String, String> info);
    }

    /** Card kinds in the first byte of the reader's poll reply. */
    private static final int CARD_SWIPE = 1;
    private static final int CARD_ICC = 2;
    private static final int CARD_NFC = 3;
    /** Instruction of the cancel command and of the reader's reply to it. */
    private static final int CANCEL = 0x49;

    private static MPOSService instance;

    MPosBluetoothCommunicator communicator;
    private final MPOSCommands commands;
    private final EmvTradeHandler emvTradeHandler;
    private volatile Thread workerThread;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> workerThread = new Thread(r));

    private volatile Handler handler;
    private volatile MPOSServiceListener listener;

    /** The card's EMV tags (tag to value, hex) seen in this session, for getICCTag. */
    private final Hashtable<String, String> iccTags = new Hashtable<>();
    private ApduResponse lastResponse;
    private boolean paramsSet;

    private String amount = "0";
    private String cashbackAmount = "0";
    private String currencyCode = "0";
    private TransactionType transactionType = TransactionType.GOODS;
    private boolean amountPoint;
    private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private EmvOption emvOption = EmvOption.START;
    private volatile int selectedAppIndex;
    private volatile String pin = "";
    private volatile boolean sessionActive;
    private volatile boolean cancelRequested;
    private int onlineTimeout = 60;

    private MPOSService() {
        communicator = new MPosBluetoothCommunicator();
        communicator.setService(this);
        commands = new MPOSCommands(this);
        emvTradeHandler = new EmvTradeHandler(this);
    }

    public static synchronized MPOSService getInstance(CommunicationMode mode) {
        if (instance == null) {
            instance = new MPOSService();
        }
        return instance;
    }

    // Public API

    public void setConext(Context context) {
        communicator.attachContext(context);
    }

    public void initListener(Handler handler, MPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void initListener(MPOSServiceListener listener) {
        initListener(null, listener);
    }

    /** Tries up to connectionCount times; the result comes as onRequestMposConnected or onRequestNoMposDetected. */
    public void connectBluetoothDevice(boolean auto, int bondTime, int connectionCount, String mac) {
        run(() -> {
            for (int i = 0; i < Math.max(1, connectionCount) && !communicator.isConnected(); i++) {
                communicator.connect(mac);
            }
            if (communicator.isConnected()) {
                relay(MPOSServiceListener::onRequestMposConnected);
            } else {
                relay(MPOSServiceListener::onRequestNoMposDetected);
            }
        });
    }

    public void disconnectBT() {
        communicator.close();
        relay(MPOSServiceListener::onRequestMposDisconnected);
    }

    public void clearBluetoothBuffer() {
        communicator.clearBuffer();
    }

    public void getMposInfo() {
        run(() -> commands.queryDeviceInfo(communicator, "", 10));
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        this.transactionType = type;
    }

    public void setAmountPoint(boolean amountPoint) {
        this.amountPoint = amountPoint;
    }

    public void setCardTradeMode(CardTradeMode mode) {
        this.cardTradeMode = mode;
    }

    /**
     * Starts a session: the amount, currency and type go to the reader first (the card may answer a tap at once), then
     * the reader waits up to timeout seconds for a card.
     */
    public void doPollCard(int timeout) {
        startSession();
        iccTags.clear();
        run(() -> {
            paramsSet = false;
            commands.setParamsSimple(communicator, tradeParameters(), 10);
            if (paramsSet) {
                commands.pollCard(communicator, timeout);
            }
        });
    }

    public void doEmvApp(EmvOption option) {
        emvOption = option;
        startSession();
        run(() -> emvTradeHandler.doEmvTransaction(amount, amount, cashbackAmount, "", communicator,
                transactionTypeCode()));
    }

    public void selectEmvApp(int index) {
        selectedAppIndex = index;
        emvTradeHandler.setTradeState(EmvTradeHandler.TradeState.SET);
    }

    public void sendOnlineProcessResult(String tlv) {
        emvTradeHandler.setOnlineData(tlv);
        emvTradeHandler.setTradeState(EmvTradeHandler.TradeState.SET);
    }

    /** The reader asks for no final confirmation; nothing to send. */
    public void finalConfirm(boolean confirmed) {
    }

    /** The reader does not ask whether the server is reachable; nothing to send. */
    public void isServerConnected(boolean connected) {
    }

    /** Whether a chip card sits in the reader, from the reader's EMV status (1 = card in the slot). */
    public boolean isCardExist() {
        try {
            if (Thread.currentThread() == workerThread) {
                return emvTradeHandler.getEmvStatus("") == 1;
            }
            return worker.submit(() -> emvTradeHandler.getEmvStatus("") == 1).get();
        } catch (Exception e) {
            DeviceLog.error("isCardExist: " + e);
            return false;
        }
    }

    /**
     * Cancels the session: a wait in progress ends at once and the reader is told to stop; once it has, the listener
     * gets DEVICE_RESET.
     */
    public boolean resetPosStatus() {
        cancelRequested = true;
        sessionActive = false;
        emvTradeHandler.setTradeState(EmvTradeHandler.TradeState.CANCEL);
        communicator.setQuitRequested(true);
        if (communicator.isConnected()) {
            run(() -> {
                abortTrade(communicator);
                onError(Error.DEVICE_RESET);
            });
        }
        return true;
    }

    /**
     * The session's card tags asked for, as TLV hex under "tlvDataList", and the data KSN (tag C0) under "ksn". With
     * encType other than 0 the list holds the reader's encrypted card data (tag C2) instead.
     */
    public Hashtable<String, String> getICCTag(int encType, String tags) {
        StringBuilder tlvs = new StringBuilder();
        if (encType == 0) {
            for (int i = 0; i < tags.length(); ) {
                int end = i + 2;
                if ((Integer.parseInt(tags.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(tags.substring(end, end + 2), 16) & 0x80) != 0) {
                        end += 2;
                    }
                    end += 2;
                }
                String tag = tags.substring(i, end).toUpperCase();
                String value = iccTags.get(tag);
                if (value != null) {
                    tlvs.append(tag).append(berLength(value.length() / 2)).append(value);
                }
                i = end;
            }
        } else {
            tlvs.append(valueOf(iccTags.get("C2")));
        }
        Hashtable<String, String> result = new Hashtable<>();
        result.put("tlvDataList", tlvs.toString());
        result.put("ksn", valueOf(iccTags.get("C0")));
        return result;
    }

    /** One EMV application entry to add or delete; the result comes with index 1 when the reader took it. */
    public void updateEmvAPP(EMVDataOperation operation, String tag) {
        run(() -> {
            boolean done = commands.executeEmvOperation(communicator, operation, tag) == 0;
            relay(l -> l.onReturnUpdateEMVAPPResult(
                    done ? UpdateEMVResult.UPDATE_SUCCESS : UpdateEMVResult.UPDATE_EMV_AID_FAIL, done ? 1 : 0));
        });
    }

    /**
     * Terminal EMV configuration as JSON: {"terminal": [...], "aids": [...], "additionalAids": [...], "capks": [...]},
     * each an array of TLV hex strings. Each section present replaces the reader's set: it is cleared, then each entry
     * is added. The result names the section that failed and, as index, how many entries the reader took.
     */
    public void updateTerminalEmvConfig(String json) {
        run(() -> {
            String[] sections = {"terminal", "aids", "additionalAids", "capks"};
            UpdateEMVResult[] failures = {UpdateEMVResult.UPDATE_EMV_TERMIANL_CFG_FAIL,
                    UpdateEMVResult.UPDATE_EMV_AID_FAIL, UpdateEMVResult.UPDATE_EMV_ADDITIONAL_AID_FAIL,
                    UpdateEMVResult.UPDATE_EMV_CAPK_FAIL};
            UpdateEMVResult result = UpdateEMVResult.UPDATE_SUCCESS;
            int applied = 0;
            try {
                JSONObject config = new JSONObject(json);
                for (int s = 0; s < sections.length && result == UpdateEMVResult.UPDATE_SUCCESS; s++) {
                    JSONArray entries = config.optJSONArray(sections[s]);
                    if (entries == null) {
                        continue;
                    }
                    if (updateEmvSection(s, EMVDataOperation.Clear, "") != 0) {
                        result = failures[s];
                    }
                    for (int i = 0; i < entries.length() && result == UpdateEMVResult.UPDATE_SUCCESS; i++) {
                        if (updateEmvSection(s, EMVDataOperation.Add, entries.getString(i)) == 0) {
                            applied++;
                        } else {
                            result = failures[s];
                        }
                    }
                }
            } catch (Exception e) {
                DeviceLog.error("updateTerminalEmvConfig: " + e);
                result = UpdateEMVResult.UPDATE_FAIL;
            }
            UpdateEMVResult outcome = result;
            int index = applied;
            relay(l -> l.onReturnUpdateEMVAPPResult(outcome, index));
        });
    }

    /** Sends the image, then reports its outcome (the only result); the link is reopened after the transfer. */
    public void updatePosFirmware(byte[] data, String mac) {
        communicator.setUpgradeData(data);
        run(() -> {
            UpdateInformationResult result;
            try {
                switch (communicator.upgrade(mac)) {
                    case SUCCESS: result = UpdateInformationResult.UPDATE_SUCCESS; break;
                    case LOWPOWER: result = UpdateInformationResult.UPDATE_LOWPOWER; break;
                    case PACKED_ERROR: result = UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR; break;
                    case USBRECONNECT: result = UpdateInformationResult.USB_RECONNECTING; break;
                    default: result = UpdateInformationResult.UPDATE_FAIL;
                }
            } catch (RuntimeException e) {
                DeviceLog.error("updatePosFirmware: " + e);
                result = UpdateInformationResult.UPDATE_FAIL;
            }
            UpdateInformationResult outcome = result;
            relay(l -> l.onUpdatePosFirmwareResult(outcome));
        });
    }

    // State and exchanges read by MPOSCommands, EmvTradeHandler and MPosCommunicator

    EmvOption getEmvOption() {
        return emvOption;
    }

    int getOnlineTimeout() {
        return onlineTimeout;
    }

    boolean isSessionActive() {
        return sessionActive;
    }

    boolean isCancelRequested() {
        return cancelRequested;
    }

    int getSelectedAppIndex() {
        return selectedAppIndex;
    }

    String getPin() {
        return pin;
    }

    void clearPin() {
        pin = "";
    }

    /**
     * False, after reporting the error, for no reply (COMM_ERROR when the frame failed its check, TIMEOUT otherwise;
     * nothing while a cancel is under way) and for a status other than 0 (taken) or 2 (select an application).
     */
    boolean checkResponse(ApduResponse response) {
        lastResponse = response;
        if (response == null) {
            if (!cancelRequested) {
                onError(communicator.hasPacketError() ? Error.COMM_ERROR : Error.TIMEOUT);
            }
            return false;
        }
        switch (response.getStatus()) {
            case 0:
            case 2:
                return true;
            case 1: onError(Error.DEVICE_BUSY); break;
            case 3: onError(Error.CMD_NOT_AVAILABLE); break;
            case 4: onError(Error.INPUT_INVALID_FORMAT); break;
            default: onError(Error.UNKNOWN);
        }
        return false;
    }

    /** The next frame the reader sends on its own during a transaction (PIN entry may take the user a while). */
    ApduResponse readNextResponse(MPosCommunicator poc) {
        return poc.receiveCommandResult(60);
    }

    /** Tells the reader to stop and reads up to its cancel reply. */
    void abortTrade(MPosCommunicator poc) {
        poc.sendPacket(new ApduCommand(CANCEL, 0x00, 5));
        ApduResponse response;
        do {
            response = poc.receiveCommandResult(5);
        } while (response != null && response.getInstruction() != CANCEL);
    }

    // Results of the three files, relayed to the listener

    /**
     * pollCard reports every card read as MCR with the card kind under "type": a chip card becomes ICC, a tap
     * NFC_ONLINE with the card's TLV ("iccData") that follows the three empty tracks, and a swipe MCR with the keys the
     * listener reads, from the tracks and the fields after them (data KSN, masked PAN, holder, expiry YYMM, service
     * code). A card the trade mode does not allow becomes TRY_ANOTHER_INTERFACE.
     */
    void onDoPollCardResult(DoPollCardResult result, Hashtable<String, String> table) {
        if (result == DoPollCardResult.MCR && table.get("type") != null) {
            int kind = Integer.parseInt(table.get("type"));
            if (!tradeModeAllows(kind)) {
                relay(l -> l.onDoPollCardResult(DoPollCardResult.TRY_ANOTHER_INTERFACE, null));
                return;
            }
            if (kind == CARD_ICC) {
                relay(l -> l.onDoPollCardResult(DoPollCardResult.ICC, null));
                return;
            }
            int offset = 1;
            for (int track = 0; track < 3; track++) {
                offset += 1 + (lastResponse.getByte(offset) & 0xFF);
            }
            byte[] rest = lastResponse.copyBytes(offset, lastResponse.length() - offset);
            Hashtable<String, String> card = new Hashtable<>();
            if (kind == CARD_NFC) {
                String iccData = ByteUtil2.toHexString(rest);
                iccTags.putAll(ByteUtil2.parseTlv(iccData));
                card.put("iccData", iccData);
                relay(l -> l.onDoPollCardResult(DoPollCardResult.NFC_ONLINE, card));
                return;
            }
            String[] keys = {"trackKsn", "maskedPan", "cardHolder", "cardExpiryDate", "serviceCode"};
            for (int i = 0, at = 0; i < keys.length && at < rest.length; i++) {
                int length = Math.min(rest[at] & 0xFF, rest.length - at - 1);
                card.put(keys[i], ByteUtil2.toHexString(java.util.Arrays.copyOfRange(rest, at + 1, at + 1 + length)));
                at += 1 + length;
            }
            card.put("track1", table.get("encTrack1"));
            card.put("track2", table.get("encTrack2"));
            relay(l -> l.onDoPollCardResult(DoPollCardResult.MCR, card));
            return;
        }
        relay(l -> l.onDoPollCardResult(result, table));
    }

    /**
     * Nothing in the app takes a PIN, so the reader takes it on its own keypad: SET with the empty PIN, which
     * EmvTradeHandler.verifyPin sends as "PIN on the reader" (2).
     */
    void onRequestSetPin() {
        relay(MPOSServiceListener::onRequestSetPin);
        emvTradeHandler.setTradeState(EmvTradeHandler.TradeState.SET);
    }

    void onRequestOnlineProcess(String tlv) {
        iccTags.putAll(ByteUtil2.parseTlv(tlv));
        relay(l -> l.onRequestOnlineProcess(tlv));
    }

    void onRequestBatchData(String tlv) {
        if (tlv != null) {
            iccTags.putAll(ByteUtil2.parseTlv(tlv));
        }
        relay(l -> l.onRequestBatchData(tlv));
    }

    /**
     * Relayed once the worker's current exchange is over: the batch data that EmvTradeHandler reports right after an
     * approval is then in the tag cache when the listener asks getICCTag for the cryptogram.
     */
    void onRequestTransactionResult(TransactionResult result) {
        worker.execute(() -> relay(l -> l.onRequestTransactionResult(result)));
    }

    void onSetParamsResult(boolean success, Hashtable<String, Object> table) {
        paramsSet = success;
        relay(l -> l.onSetParamsResult(success, table));
    }

    void onMposInfoResult(Hashtable<String, String> info) {
        relay(l -> l.onMposInfoResult(info));
    }

    void onError(Error error) {
        relay(l -> l.onError(error));
    }

    void onRequestDisplay(Display display) {
        relay(l -> l.onRequestDisplay(display));
    }

    void onRequestSelectEmvApp(ArrayList<String> apps) {
        relay(l -> l.onRequestSelectEmvApp(apps));
    }

    void onEmvICCExceptionData(String tlv) {
        relay(l -> l.onEmvICCExceptionData(tlv));
    }

    void onReturnReversalData(String tlv) {
        relay(l -> l.onReturnReversalData(tlv));
    }

    void onGetCardNoResult(String cardNo) {
        relay(l -> l.onGetCardNoResult(cardNo));
    }

    void onRequestWaitingUser() {
        relay(MPOSServiceListener::onRequestWaitingUser);
    }

    void onReturniccCashBack(Hashtable<String, String> result) {
        relay(l -> l.onReturniccCashBack(result));
    }

    void onCbcMacResult(String mac) {
        relay(l -> l.onCbcMacResult(mac));
    }

    void onRequestCalculateMac(String mac) {
        relay(l -> l.onRequestCalculateMac(mac));
    }

    void onReturnSetMasterKeyResult(boolean result) {
        relay(l -> l.onReturnSetMasterKeyResult(result));
    }

    void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> content) {
        relay(l -> l.onUpdateMasterKeyResult(result, content));
    }

    void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {
        relay(l -> l.onRequestUpdateWorkKeyResult(result));
    }

    void onRequestUpdateKey(String key) {
        relay(l -> l.onRequestUpdateKey(key));
    }

    void onGetInputAmountResult(boolean result, String amount) {
        relay(l -> l.onGetInputAmountResult(result, amount));
    }

    void onConfirmAmountResult(boolean confirmed) {
        relay(l -> l.onConfirmAmountResult(confirmed));
    }

    void onReturnGetPinResult(Hashtable<String, String> result) {
        relay(l -> l.onReturnGetPinResult(result));
    }

    void onReturnCustomConfigResult(boolean success, String config) {
        relay(l -> l.onReturnCustomConfigResult(success, config));
    }

    // Internals

    private void startSession() {
        sessionActive = true;
        cancelRequested = false;
    }

    private void run(Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                DeviceLog.error("MPOSService: " + e);
            }
        });
    }

    private void relay(Consumer<MPOSServiceListener> call) {
        MPOSServiceListener target = listener;
        Handler poster = handler;
        if (target == null) {
            return;
        }
        if (poster == null) {
            call.accept(target);
        } else {
            poster.post(() -> call.accept(target));
        }
    }

    /** The builder of each configuration section: terminal parameters, applications, additional ones, CA keys. */
    private int updateEmvSection(int section, EMVDataOperation operation, String data) {
        switch (section) {
            case 0: return commands.getEmvResultCode(communicator, operation, data);
            case 1: return commands.executeEmvOperation(communicator, operation, data);
            case 2: return commands.getEmvParamResult(communicator, operation, data);
            default: return commands.executeEmvDataCommand(communicator, operation, data);
        }
    }

    private boolean tradeModeAllows(int kind) {
        switch (cardTradeMode) {
            case ONLY_SWIPE_CARD: return kind == CARD_SWIPE;
            case ONLY_INSERT_CARD: return kind == CARD_ICC;
            case ONLY_TAP_CARD: return kind == CARD_NFC;
            case SWIPE_INSERT_CARD: return kind != CARD_NFC;
            default: return true;
        }
    }

    /** Amount, cashback, currency and its exponent, transaction type as EMV tags 9F02, 9F03, 5F2A, 5F36, 9C. */
    private String tradeParameters() {
        return "9F0206" + digits(amount, 12) + "9F0306" + digits(cashbackAmount, 12) + "5F2A02" + digits(currencyCode, 4)
                + "5F3601" + (amountPoint ? "02" : "00") + "9C01" + transactionTypeCode();
    }

    private static String digits(String value, int count) {
        String digits = "000000000000" + value.replaceAll("\\D", "");
        return digits.substring(digits.length() - count);
    }

    private String transactionTypeCode() {
        switch (transactionType) {
            case CASH: return "01";
            case CASHBACK: return "09";
            case REFUND: return "20";
            case CASHDEPOSIT: return "21";
            case INQUIRY:
            case PBOCLOG:
            case ECQ_INQUIRE_LOG: return "31";
            case TRANSFER: return "40";
            case PAYMENT: return "50";
            default: return "00";
        }
    }

    private static String berLength(int length) {
        String hex = ByteUtil2.intToHex(length);
        return length < 0x80 ? hex : (length < 0x100 ? "81" : "82") + hex;
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}

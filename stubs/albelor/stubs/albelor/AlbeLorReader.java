// Stand-in for the AlbeLor card reader device, which cannot be had here. It sits at the far end of the reader's
// Bluetooth socket (under Robolectric, ShadowBluetoothSocket's streams), reads the frames that MPOSService sends through
// MPosCommunicator and answers as the reader would, from the card it is given and the commands it gets.
package stubs.albelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wire (both ways): 02, sequence, instruction, sub-instruction, timeout (to the reader) or status (from it), 00 or
 * result, data length (2 bytes, low first), data, CRC-16/CCITT (start FFFF, high byte first) over the bytes between
 * 02 and the CRC. Status 0 = taken, 3 = unknown command, 4 = malformed data. Card data leave the reader encrypted
 * (AES under a key derived from the device key and the KSN, which counts up per read).
 */
public final class AlbeLorReader {

    public enum Kind { CHIP, SWIPE, TAP }

    /** What the reader reads off a card. The first application is used unless the card holds more. */
    public static final class Card {
        final Kind kind;
        final String pan;
        final String holder;
        final String expiry;
        final String serviceCode;
        String pin;
        final List<String[]> apps = new ArrayList<>();

        /** expiry as YYMM, serviceCode as three digits. */
        public Card(Kind kind, String pan, String holder, String expiry, String serviceCode) {
            this.kind = kind;
            this.pan = pan;
            this.holder = holder;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
            apps.add(new String[]{"A0000000031010", "VISA CREDIT"});
        }

        /** The card asks for this PIN (online PIN, entered on the reader's keypad). */
        public Card withPin(String pin) {
            this.pin = pin;
            return this;
        }

        /** The card's applications as AID, label pairs; with more than one the app is asked to choose. */
        public Card withApps(String... aidLabelPairs) {
            apps.clear();
            for (int i = 0; i + 1 < aidLabelPairs.length; i += 2) {
                apps.add(new String[]{aidLabelPairs[i], aidLabelPairs[i + 1]});
            }
            return this;
        }
    }

    private enum Step { IDLE, SELECT_APP, PIN }

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] DEVICE_KEY = "stand-in reader base key".getBytes(StandardCharsets.US_ASCII);

    private final String hardwareVersion;
    private final String firmwareVersion;
    private final int batteryPercent;
    private final boolean charging;
    private final AtomicReference<Card> presented = new AtomicReference<>();
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    private String address;
    private Thread linkReader;
    private InputStream fromPhone;
    private OutputStream toPhone;

    // Device state, kept by the device thread only
    private final Map<String, String> trade = new LinkedHashMap<>();
    private final Map<String, String> terminal = new LinkedHashMap<>();
    private volatile long pollDeadline;
    private int pollSequence;
    private Card inserted;
    private Step step = Step.IDLE;
    private String[] app;
    private byte[] pinFromPhone;
    private int ksnCounter;
    private int atc;
    private byte[] lastKsn;
    private byte[] lastOnlineTlv = new byte[0];
    private byte[] upgrade = new byte[0];
    private volatile byte[] firmwareImage;

    public AlbeLorReader(String hardwareVersion, String firmwareVersion, int batteryPercent, boolean charging) {
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.batteryPercent = batteryPercent;
        this.charging = charging;
    }

    /** Whether the reader is polling for a card, as its display prompts the holder for one. */
    public boolean isWaitingForCard() {
        return pollDeadline != 0;
    }

    /** The last firmware image the reader took whole, or null. */
    public byte[] getFirmwareImage() {
        return firmwareImage;
    }

    /** The card is read at the reader's next poll (at once if one is waiting). */
    public void present(Card card) {
        presented.set(card);
    }

    /**
     * Takes the far end of the RFCOMM socket that the app opens to the reader's address (Robolectric hands every
     * caller the same socket until ShadowBluetoothDevice.reset()). The caller grants
     * Manifest.permission.BLUETOOTH_CONNECT first, as the OS would.
     */
    public void attachTo(String address) throws IOException {
        this.address = address;
        ShadowBluetoothSocket shadow = Shadow.extract(socketTo(address));
        plugInto(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }

    private static BluetoothSocket socketTo(String address) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    /** Reads frames from the app on one thread and answers them on another. */
    public void plugInto(InputStream fromPhone, OutputStream toPhone) {
        link(fromPhone, toPhone);
        Thread device = new Thread(this::runDevice, "AlbeLor stand-in: device");
        device.setDaemon(true);
        device.start();
    }

    private void link(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        linkReader = new Thread(() -> readFrames(fromPhone), "AlbeLor stand-in: read");
        linkReader.setDaemon(true);
        linkReader.start();
    }

    /**
     * Installing a firmware image restarts the reader: the link drops (the app reads its end) and the reader takes the
     * app's next connection, on a new socket.
     */
    private void restart() throws IOException {
        linkReader.interrupt();
        fromPhone.close();
        toPhone.close();
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket shadow = Shadow.extract(socketTo(address));
        link(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }

    private void readFrames(InputStream in) {
        try {
            while (true) {
                byte[] header = readFully(in, 8);
                int length = (header[6] & 0xFF) | (header[7] & 0xFF) << 8;
                byte[] rest = readFully(in, length + 2);
                byte[] frame = Arrays.copyOf(header, 8 + rest.length);
                System.arraycopy(rest, 0, frame, 8, rest.length);
                incoming.put(frame);
            }
        } catch (IOException | InterruptedException e) {
            // link closed
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new IOException("end of stream");
            }
            read += n;
        }
        return bytes;
    }

    private void runDevice() {
        try {
            while (true) {
                byte[] frame = incoming.poll(20, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    handle(frame);
                }
                if (pollDeadline != 0) {
                    Card card = presented.getAndSet(null);
                    if (card != null) {
                        pollDeadline = 0;
                        answerPoll(card);
                    } else if (System.currentTimeMillis() > pollDeadline) {
                        pollDeadline = 0; // no card in time: the reader gives up without a reply
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // stopped
        }
    }

    private void handle(byte[] frame) throws IOException {
        int crc = (frame[frame.length - 2] & 0xFF) << 8 | (frame[frame.length - 1] & 0xFF);
        int sequence = frame[1] & 0xFF;
        int ins = frame[2] & 0xFF;
        int sub = frame[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 8, frame.length - 2);
        if (frame[0] != 0x02 || crc != crc16(frame, 1, frame.length - 3)) {
            send(sequence, ins, sub, 4, 0, new byte[0]);
            return;
        }
        switch (ins << 8 | sub) {
            case 0x1150: // device info
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(batteryPercent);
                info.write(charging ? 1 : 0);
                info.write(0);
                writeField(info, hardwareVersion.getBytes(StandardCharsets.US_ASCII));
                writeField(info, firmwareVersion.getBytes(StandardCharsets.US_ASCII));
                send(sequence, ins, sub, 0, 0, info.toByteArray());
                break;
            case 0x2100: // trade parameters (amount, currency, type) as TLV
                Map<String, String> parameters = parseTlv(data);
                if (parameters == null) {
                    send(sequence, ins, sub, 4, 0, new byte[0]);
                } else {
                    trade.putAll(parameters);
                    send(sequence, ins, sub, 0, 0, new byte[0]);
                }
                break;
            case 0x1030: // wait for a card
                pollSequence = sequence;
                pollDeadline = System.currentTimeMillis() + 1000L * Math.max(1, frame[4] & 0xFF);
                break;
            case 0x1072: // EMV status: is a chip card in the slot
                send(sequence, ins, sub, 0, 0, new byte[]{(byte) (inserted != null ? 1 : 0)});
                break;
            case 0x4900: // cancel
                pollDeadline = 0;
                step = Step.IDLE;
                send(sequence, ins, sub, 0, 0, new byte[0]);
                break;
            case 0x7445: // go on with the EMV transaction: TLV 01 holding a 4-byte value
                continueEmv(sequence, data.length >= 4 ? data[3] & 0xFF : 0);
                break;
            case 0xB447: // the PIN block from the app; the 74 45 after it answers
                pinFromPhone = data;
                break;
            case 0x7448: // online result from the issuer
                finishOnline(sequence, Arrays.copyOfRange(data, Math.min(3, data.length), data.length));
                break;
            case 0x3441: case 0x3442: case 0x3443: case 0x3444: case 0x3454: case 0x3455: case 0x3440:
                send(sequence, ins, sub, 0, updateEmvSet(sub, data) ? 0 : 1, new byte[0]);
                break;
            case 0x3467: // firmware page: taken when it holds as many bytes as its chunk length says
                int chunk = (data[7] & 0xFF) | (data[8] & 0xFF) << 8;
                send(sequence, ins, sub, data.length == 21 + chunk ? 0 : 4, 0, new byte[0]);
                if (data.length == 21 + chunk) {
                    takeFirmwarePage(data, chunk);
                }
                break;
            default:
                send(sequence, ins, sub, 3, 0, new byte[0]);
        }
    }

    /**
     * A page holds 04 04 00, its offset in the image (4 bytes, low first), its length n (2 bytes), n bytes of the image,
     * 04 00, n again (4 bytes), 04 00 and the image's length (4 bytes). The page that ends the image installs it.
     */
    private void takeFirmwarePage(byte[] page, int chunk) throws IOException {
        int offset = littleEndian(page, 3);
        int total = littleEndian(page, 17 + chunk);
        if (offset == 0) {
            upgrade = new byte[total];
        }
        System.arraycopy(page, 9, upgrade, offset, chunk);
        if (offset + chunk == total) {
            firmwareImage = upgrade;
            restart();
        }
    }

    private static int littleEndian(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    /** A poll reply: card kind, three length-prefixed tracks, then the kind's own data. */
    private void answerPoll(Card card) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] ksn = nextKsn();
        if (card.kind == Kind.CHIP) {
            inserted = card;
            step = Step.IDLE;
            reply.write(new byte[]{2, 0, 0, 0});
        } else if (card.kind == Kind.TAP) {
            reply.write(new byte[]{3, 0, 0, 0});
            app = card.apps.get(0);
            reply.write(cardTlv(card, null, false));
            reply.write(tlv("C2", encrypt(track2Equivalent(card), ksn)));
            reply.write(tlv("C0", ksn));
        } else {
            String track1 = "%B" + card.pan + "^" + card.holder + "^" + card.expiry + card.serviceCode + "000000?";
            String track2 = ";" + card.pan + "=" + card.expiry + card.serviceCode + "00000?";
            reply.write(1);
            writeField(reply, hex(encrypt(track1.getBytes(StandardCharsets.US_ASCII), ksn)).getBytes(StandardCharsets.US_ASCII));
            writeField(reply, hex(encrypt(track2.getBytes(StandardCharsets.US_ASCII), ksn)).getBytes(StandardCharsets.US_ASCII));
            reply.write(0);
            writeField(reply, ksn);
            writeField(reply, mask(card.pan, 'X').getBytes(StandardCharsets.US_ASCII));
            writeField(reply, card.holder.getBytes(StandardCharsets.US_ASCII));
            writeField(reply, card.expiry.getBytes(StandardCharsets.US_ASCII));
            writeField(reply, card.serviceCode.getBytes(StandardCharsets.US_ASCII));
        }
        send(pollSequence, 0x10, 0x30, 0, 0, reply.toByteArray());
    }

    private void continueEmv(int sequence, int value) throws IOException {
        if (inserted == null) {
            send(sequence, 0x74, 0x45, 0, 0, new byte[0]);
            return;
        }
        if (step == Step.IDLE && inserted.apps.size() > 1) {
            step = Step.SELECT_APP;
            send(sequence, 0x34, 0x51, 0, 0, applicationList(inserted));
            return;
        }
        if (step != Step.PIN) {
            app = inserted.apps.get(step == Step.SELECT_APP ? Math.min(value, inserted.apps.size() - 1) : 0);
            if (inserted.pin != null) {
                step = Step.PIN;
                send(sequence, 0x34, 0x47, 0, 0, new byte[0]);
                return;
            }
            step = Step.IDLE;
            sendOnlineRequest(sequence, null);
            return;
        }
        step = Step.IDLE;
        if (value == 2) { // PIN on the reader's own keypad: the user types the card's PIN
            send(sequence, 0x00, 0x41, 0, 0, new byte[0]);
            sendOnlineRequest(sequence, inserted.pin);
        } else if (value == 0 && pinFromPhone != null) {
            sendOnlineRequest(sequence, pinFromPhone);
        } else {
            sendOnlineRequest(sequence, null);
        }
    }

    /** Field list for the app choice: header, count, then per application its AID and label. */
    private static byte[] applicationList(Card card) throws IOException {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (String[] app : card.apps) {
            writeField(entries, unhex(app[0]));
            writeField(entries, app[1].getBytes(StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(new byte[7]);
        list.write(3);
        writeWideField(list, new byte[]{1});
        writeWideField(list, new byte[]{(byte) card.apps.size()});
        writeWideField(list, entries.toByteArray());
        return list.toByteArray();
    }

    /** The online request block: go-online outcome, pack type, card TLV, encrypted data, KSN, PIN block, PIN KSN. */
    private void sendOnlineRequest(int sequence, Object pin) throws IOException {
        byte[] ksn = nextKsn();
        byte[] pinBlock = pin == null ? new byte[0]
                : pin instanceof String ? encrypt(pinBlock((String) pin, inserted.pan), ksn) : (byte[]) pin;
        lastOnlineTlv = cardTlv(inserted, pin == null ? null : pinBlock, true);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(new byte[7]);
        block.write(7);
        writeWideField(block, new byte[]{9, 0, 0, 0});
        writeWideField(block, new byte[]{1});
        writeWideField(block, lastOnlineTlv);
        writeWideField(block, encrypt(track2Equivalent(inserted), ksn));
        writeWideField(block, ksn);
        writeWideField(block, pinBlock);
        writeWideField(block, pinBlock.length > 0 ? ksn : new byte[0]);
        send(sequence, 0x74, 0x45, 0, 0, block.toByteArray());
    }

    /** Approves when the issuer's response code (8A) is "00", declines otherwise; the card then leaves the slot. */
    private void finishOnline(int sequence, byte[] issuerData) throws IOException {
        Map<String, String> issuer = parseTlv(issuerData);
        boolean approved = issuer != null && "3030".equals(issuer.get("8A"));
        Map<String, String> card = parseTlv(lastOnlineTlv);
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        tlvs.write(tlv("9F27", new byte[]{(byte) (approved ? 0x40 : 0x00)}));
        tlvs.write(tlv("9F26", cryptogram(card, approved ? "TC" : "AAC")));
        tlvs.write(tlv("8A", unhex(issuer != null && issuer.get("8A") != null ? issuer.get("8A") : "5A33")));
        tlvs.write(tlv("95", unhex(card.get("95"))));
        tlvs.write(tlv("9B", unhex("E800")));
        tlvs.write(tlv("9F36", unhex(card.get("9F36"))));
        ByteArrayOutputStream outcome = new ByteArrayOutputStream();
        outcome.write(5);
        writeWideField(outcome, new byte[]{(byte) (approved ? 1 : 3), 0, 0, 0});
        writeWideField(outcome, tlvs.toByteArray());
        writeWideField(outcome, new byte[0]);
        writeWideField(outcome, lastKsn);
        writeWideField(outcome, new byte[]{0, 0, (byte) (approved ? 1 : 3), 0, 0, 0});
        inserted = null;
        send(sequence, 0x74, 0x48, 0, 0, outcome.toByteArray());
    }

    /**
     * One EMV configuration command: the clear forms (41, 43, 54, or no data) succeed, the others must carry tag 01
     * with a length matching a well-formed TLV. Terminal parameters (43/44) are kept and go into the card data.
     */
    private boolean updateEmvSet(int sub, byte[] data) {
        boolean terminalSet = sub == 0x43 || sub == 0x44;
        byte[] value = data.length >= 3 ? Arrays.copyOfRange(data, 3, data.length) : new byte[0];
        if (sub == 0x41 || sub == 0x43 || sub == 0x54 || value.length == 0) {
            if (terminalSet) {
                terminal.clear();
            }
            return true;
        }
        Map<String, String> tags = parseTlv(value);
        if (tags == null || tags.isEmpty() || data[0] != 1 || ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) != value.length) {
            return false;
        }
        if (terminalSet) {
            terminal.putAll(tags);
        }
        return true;
    }

    /** The card's EMV data for this trade, with the terminal's configured tags and the ARQC. */
    private byte[] cardTlv(Card card, byte[] pinBlock, boolean contact) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        atc++;
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("4F", app[0]);
        tags.put("50", hex(app[1].getBytes(StandardCharsets.US_ASCII)));
        tags.put("84", app[0]);
        tags.put("C4", hex(mask(card.pan, 'F').getBytes(StandardCharsets.US_ASCII)));
        tags.put("5F20", hex(card.holder.getBytes(StandardCharsets.US_ASCII)));
        YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(card.expiry.substring(0, 2)), Integer.parseInt(card.expiry.substring(2)));
        tags.put("5F24", card.expiry + String.format("%02d", expiry.atEndOfMonth().getDayOfMonth()));
        tags.put("5F30", "0" + card.serviceCode);
        tags.put("5F34", "01");
        tags.put("82", contact ? "1980" : "0080");
        tags.put("95", pinBlock != null ? "0000008000" : "0000000000");
        tags.put("9A", String.format("%02d%02d%02d", now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth()));
        tags.put("9F21", String.format("%02d%02d%02d", now.getHour(), now.getMinute(), now.getSecond()));
        for (String tag : new String[]{"9F02", "9F03", "5F2A", "5F36", "9C"}) {
            if (trade.containsKey(tag)) {
                tags.put(tag, trade.get(tag));
            }
        }
        tags.putAll(terminal);
        tags.put("9F34", pinBlock != null ? "420300" : "1F0302");
        tags.put("9F36", String.format("%04X", atc));
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        tags.put("9F37", hex(unpredictable));
        tags.put("9F10", "06010A03A00000");
        tags.put("9F27", "80");
        tags.put("9F26", hex(cryptogram(tags, "ARQC")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            out.write(tlv(entry.getKey(), unhex(entry.getValue())));
        }
        return out.toByteArray();
    }

    /** An 8-byte cryptogram: HMAC under the card's key over the kind and the trade's data. */
    private byte[] cryptogram(Map<String, String> tags, String kind) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(
                    (tags.get("C4") + tags.get("5F24")).getBytes(StandardCharsets.US_ASCII)), "HmacSHA256"));
            mac.update(kind.getBytes(StandardCharsets.US_ASCII));
            for (String tag : new String[]{"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36"}) {
                mac.update(String.valueOf(tags.get(tag)).getBytes(StandardCharsets.US_ASCII));
            }
            return Arrays.copyOf(mac.doFinal(), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] track2Equivalent(Card card) {
        String track2 = card.pan + "D" + card.expiry + card.serviceCode + "00000";
        return unhex(track2.length() % 2 == 0 ? track2 : track2 + "F");
    }

    /** ISO 9564 format 0: PIN field XOR PAN field (12 rightmost digits without the check digit). */
    private static byte[] pinBlock(String pin, String pan) {
        byte[] pinField = unhex((String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = unhex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    private byte[] nextKsn() {
        ksnCounter++;
        byte[] id = Arrays.copyOf(sha256(hardwareVersion.getBytes(StandardCharsets.US_ASCII)), 7);
        lastKsn = Arrays.copyOf(id, 10);
        lastKsn[7] = (byte) (ksnCounter >> 16);
        lastKsn[8] = (byte) (ksnCounter >> 8);
        lastKsn[9] = (byte) ksnCounter;
        return lastKsn;
    }

    /** AES under a key derived from the device key and the KSN; the data is zero-padded to whole blocks. */
    private static byte[] encrypt(byte[] data, byte[] ksn) {
        try {
            byte[] keyMaterial = Arrays.copyOf(DEVICE_KEY, DEVICE_KEY.length + ksn.length);
            System.arraycopy(ksn, 0, keyMaterial, DEVICE_KEY.length, ksn.length);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha256(keyMaterial), 16), "AES"));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mask(String pan, char with) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append(with);
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private void send(int sequence, int ins, int sub, int status, int result, byte[] data) throws IOException {
        byte[] frame = new byte[10 + data.length];
        frame[0] = 0x02;
        frame[1] = (byte) sequence;
        frame[2] = (byte) ins;
        frame[3] = (byte) sub;
        frame[4] = (byte) status;
        frame[5] = (byte) result;
        frame[6] = (byte) data.length;
        frame[7] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 8, data.length);
        int crc = crc16(frame, 1, frame.length - 3);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        toPhone.write(frame);
        toPhone.flush();
    }

    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) throws IOException {
        out.write(value.length);
        out.write(value);
    }

    private static void writeWideField(ByteArrayOutputStream out, byte[] value) throws IOException {
        out.write(value.length);
        out.write(value.length >> 8);
        out.write(value);
    }

    private static byte[] tlv(String tag, byte[] value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(unhex(tag));
        if (value.length >= 0x80) {
            out.write(value.length > 0xFF ? 0x82 : 0x81);
            if (value.length > 0xFF) {
                out.write(value.length >> 8);
            }
        }
        out.write(value.length);
        out.write(value);
        return out.toByteArray();
    }

    /** BER-TLV to tag/value hex, or null when an element runs past the data. */
    private static Map<String, String> parseTlv(byte[] data) {
        Map<String, String> tags = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            String tag = hex(Arrays.copyOfRange(data, start, i));
            if (i >= data.length) {
                return null;
            }
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length - 0x80;
                length = 0;
                for (int k = 0; k < count && i < data.length; k++) {
                    length = length << 8 | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                return null;
            }
            tags.put(tag, hex(Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return tags;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

/*
 * Abstract base for a device link that frames command packets, waits for replies on a helper
 * thread with a polled timeout, and streams a firmware image to the device. Subclasses supply the
 * transport through read, write, connect and close. setUpgradeData loads the image and resets the
 * offset and remaining length, so it must run before upgrade. upgrade then sends a leading chunk
 * of remainingLength % pageSize bytes followed by full pages, and afterwards closes and
 * reconnects. The receive fields are shared between the polling caller and the reader thread, and
 * setQuitRequested(true) from another thread ends a wait or the page loop.
 */
package com.albelor.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

public abstract class MPosCommunicator {
    protected MPOSService service;
    /**
     * Page size for upgradeAtAddress. Example: a 1000-byte image with the default 96 gives 10 full
     * pages after a leading chunk of 40 bytes, since 10 × 96 + 40 = 1000.
     */
    int pageSize = 96;
    /**
     * Set to the full image length by setUpgradeData. processUpgradeData reduces it by each
     * record's size, and upgradeAtAddress compares it with upgradeOffset to decide success.
     */
    private int remainingLength;

    private Context context;

    private byte[] upgradeData = new byte[0];
    /**
     * Index of the next image byte to send, which getProgress also reads. After a quit request it
     * is negated, and after a non-zero first reply it holds the device status instead.
     */
    private int upgradeOffset = 0;
    private int totalLength;

    private boolean upgradeActive = false;

    protected MPOSService.BTCONNTYPE connType = MPOSService.BTCONNTYPE.AUTO;
    /**
     * Written by the reader thread and read by the polling caller, hence volatile.
     */
    private volatile byte[] receivedData = new byte[0];

    private boolean receiver = true;
    private volatile ReceivedPacket receivedPacket = null;
    private volatile boolean receiveDone = false;
    private volatile boolean quitRequested = false;

    public abstract byte[] read();
    public abstract void write(byte[] packet);
    public abstract boolean isConnected();
    protected abstract String getDeviceAddress();
    protected abstract boolean isReady();
    protected abstract void connect(String address);
    public abstract void close();
    protected abstract void destroy();
    private boolean active = true;
    private boolean responseFlag = false;
    /**
     * Passed as the third argument of every upgrade ApduCommand.
     */
    private int timeout = 10;

    public void setService(MPOSService service) {
        this.service = service;
    }
    /**
     * The image comes from the upgradeData field, not from the arguments. Close, reconnect with an
     * empty address and the flag reset run whatever the result is.
     */
    protected UpgradeResult upgrade(String address) {
        UpgradeResult result = upgradeAtAddress(null, 0, address);
        close();
        connect("");
        setUpgradeActive(false);
        return result;
    }
    protected boolean attachContext(Context context) {
        this.context = context;
        return true;
    }
    protected void setActive(boolean active) {
        this.active = active;
    }

    protected boolean isActive() {
        return this.active;
    }

    protected enum UpgradeResult{
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR,
        AGAIN,
        USBRECONNECT
    }

    /**
     * An interrupt ends the sleep early and is only logged, and Thread.sleep leaves the
     * interrupted status cleared.
     */
    public static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            DeviceLog.debug("MPos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Blocks in the subclass read. The raw bytes are kept in receivedData before wrapping so
     * receiveUpgradeData can return them unparsed.
     */
    private ReceivedPacket readPacket() {
        receivedData = read();
        ReceivedPacket packet = new ReceivedPacket(receivedData);
        return packet;
    }

    /**
     * Waits a fixed 2 seconds before returning whatever the last read stored.
     */
    public byte[] getReceivedData() {
        sleepMs(2000);
        return receivedData;
    }

    /**
     * The three hooks below are empty in the base class; of them, only onReceiveFinish is called
     * here, by receiveCommandResult.
     */
    protected void onMessage(String message) {
    }

    protected void onFlagChanged(boolean flag) {
    }

    protected void onReceiveFinish() {
    }

    /**
     * Float division, then truncation: an offset of 480 out of 1000 gives 48. The zero guard
     * covers progress requested before any image was set.
     */
    protected int getProgress() {
        if (totalLength == 0) return 0;
        return (int)((float)upgradeOffset / totalLength * 100);
    }

    /**
     * Must run before each reader thread starts, otherwise a receiveDone left true from the
     * previous read would end the next wait at once.
     */
    private void clear() {
        setQuitRequested(false);
        receivedPacket = null;
        setPacketError(false);
        receiveDone = false;
        receivedData = new byte[0];
    }

    /**
     * If read throws, receiveDone stays false, so the caller keeps polling until its timeout.
     */
    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            try {
                receivedPacket = readPacket();
                receiveDone = true;
            } catch (Exception e) {
                e.printStackTrace();
                DeviceLog.debug("MPos: receivePacket Exception");
            }
        }
    }

    /**
     * time is in seconds. Returns null on timeout or quit, on an empty read, or on a CRC failure,
     * and only the CRC failure sets packetError.
     */
    private ApduResponse receivePacket(int time) {
        clear();
        ApduResponse processedPacket = null;

        Thread thread = new Thread(new ReceiveTask());
        thread.start();

        // One count per 1 ms poll, so time 30 allows at least 30000 polls; sleep overhead makes
        // the real wait longer.
        int count = time * 1000;

        while (!receiveDone) {
            count --;
            sleepMs(1);
            // With time 0, count goes from 0 to -1 and never equals 0, so only a reply or a quit
            // request ends the loop.
            if (count == 0 || isQuitRequested()) {
                // quitRequested stays true after this return until the next clear. join waits
                // until the subclass read returns.
                setQuitRequested(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        // An empty read leaves the result null with packetError false, as clear set it.
        if (receivedPacket != null && receivedPacket.getBytes().length != 0) {
            if (receivedPacket.isCrcValid()) {
                processedPacket = new ApduResponse(receivedPacket);
                DeviceLog.debug("[READ:" + ByteUtil2.toHexString(processedPacket.getData()) + "]");
                setPacketError(false);
            } else {
                processedPacket = null;
                DeviceLog.debug("MPos: read packet crc error");
                setPacketError(true);
            }
        }
        return processedPacket;
    }

    /**
     * Skips ApduCommand framing and does not update lastPacket.
     */
    protected void sendRaw(byte[] buffer) {
        this.setWaitingFlag(false);
        this.setUpgradeActive(false);
        this.sendBytes(buffer);
    }

    /**
     * Same polling as receivePacket, but returns the raw bytes without a CRC check, and an empty
     * array on timeout or quit.
     */
    private byte[] receiveUpgradeData(int time) {
        byte[] resultEmpty = new byte[]{};
        clear();
        Thread thread = new Thread(new ReceiveTask());
        thread.start();
        int count = time * 1000;

        while (!receiveDone) {
            count--;
            sleepMs(1);
            if (count == 0 || isQuitRequested()) {
                DeviceLog.debug("[MPos] receiveUpgradeData: timeout");
                setQuitRequested(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceLog.debug("[MPos] receiveUpgradeData: timeout end");
                return resultEmpty;
            }
        }
        return this.receivedData;
    }

    /**
     * Frame layout: bytes 0–2 are 04 04 00; bytes 3–6 hold the offset; bytes 7–8 take the first
     * two bytes of the chunk length; then the chunk; then 04 00 and 4 length bytes; then 04 00 and
     * 4 bytes of remainingLength. That makes 21 + chunk bytes in all.
     */
    private UpgradeResult upgradeAtAddress(byte[] data, int length, String address) {
        DeviceLog.info("MPos UpgradeProcess address: " + address);
        UpgradeResult result = UpgradeResult.FAIL;

        // Sending the remainder first leaves every later page full. When the length is an exact
        // multiple of pageSize, the first frame carries no data bytes.
        int count = remainingLength / pageSize;
        int bytesLeft = remainingLength % pageSize;
        byte[] buffer;
        this.setQuitRequested(false);
        this.setUpgradeActive(true);

        buffer = new byte[21 + bytesLeft];
        buffer[0] = 0x04;
        buffer[1] = 0x04;
        buffer[2] = 0x00;
        System.arraycopy(ByteUtil2.intToBytes(upgradeOffset), 0, buffer, 3, 4);
        System.arraycopy(ByteUtil2.intToBytes(bytesLeft), 0, buffer, 7, 2);
        System.arraycopy(upgradeData, upgradeOffset, buffer, 9, bytesLeft);
        int segment = 9 + bytesLeft;
        buffer[segment++] = 0x04;
        buffer[segment++] = 0x00;
        System.arraycopy(ByteUtil2.intToBytes(bytesLeft), 0, buffer, segment, 4);
        segment += 4;
        buffer[segment++] = 0x04;
        buffer[segment++] = 0x00;
        System.arraycopy(ByteUtil2.intToBytes(remainingLength), 0, buffer, segment, 4);
        ApduResponse apduResponse = null;
        sendPacket(new ApduCommand(0x34, 0x67, timeout, buffer));
        // Waits up to 30 s for the first reply; no reply means FAIL with the offset unchanged.
        apduResponse = this.receivePacket(30);
        if (apduResponse == null) {
            return UpgradeResult.FAIL;
        }
        if (apduResponse.getStatus() == 0) {
            upgradeOffset += bytesLeft;
            // The offset advances before each send. Example: for 1000 bytes, offset 40 after the
            // first chunk, 136 after the first page, and 1000 after the tenth, which matches
            // remainingLength and gives SUCCESS.
            while (count > 0) {
                try {
                    if (this.isQuitRequested()) {
                        // A negative offset cannot match remainingLength, so the result is FAIL
                        // and getProgress reports a negative value.
                        upgradeOffset = -upgradeOffset;
                        DeviceLog.info("MPos UpgradeProcess isNeedQuit: "+ isQuitRequested());
                        break;
                    }
                    bytesLeft = pageSize;
                    buffer = new byte[21 + bytesLeft];
                    buffer[0] = 0x04;
                    buffer[1] = 0x04;
                    buffer[2] = 0x00;
                    System.arraycopy(ByteUtil2.intToBytes(upgradeOffset), 0, buffer, 3, 4);
                    System.arraycopy(ByteUtil2.intToBytes(bytesLeft), 0, buffer, 7, 2);
                    System.arraycopy(upgradeData, upgradeOffset, buffer, 9, bytesLeft);
                    segment = 9 + bytesLeft;
                    buffer[segment++] = 0x04;
                    buffer[segment++] = 0x00;
                    System.arraycopy(ByteUtil2.intToBytes(bytesLeft), 0, buffer, segment, 4);
                    segment += 4;
                    buffer[segment++] = 0x04;
                    buffer[segment++] = 0x00;
                    System.arraycopy(ByteUtil2.intToBytes(remainingLength), 0, buffer, segment, 4);
                } catch (Exception ex) {
                    if(ex instanceof ArrayIndexOutOfBoundsException) {
                        DeviceLog.info("ArrayIndexOutOfBounds-> V:" +ByteUtil2.toHexString(buffer));
                    }
                }
                upgradeOffset += bytesLeft;
                count--;
                sendPacket(new ApduCommand(0x34, 0x67, timeout, buffer));
                // The final page is sent without waiting for its reply.
                if (count != 0) {
                    apduResponse = this.receivePacket(30);
                    if (apduResponse == null || apduResponse.getStatus() != 0) {
                        return UpgradeResult.FAIL;
                    }
                }
            }

            setUpgradeActive(false);
            if (remainingLength == upgradeOffset) {
                result = UpgradeResult.SUCCESS;
                DeviceLog.info("升级Success!");
            } else {
                result = UpgradeResult.FAIL;
            }
        } else {
            result = UpgradeResult.FAIL;
            // getProgress now reflects the device status code rather than a byte position.
            upgradeOffset = apduResponse.getStatus();
        }

        return result;
    }

    /**
     * Treats the image as a script of records: a 1-byte type, a 2-byte length, then the value.
     * Types 1, 0x12, 0x04, 0x11, 0x03 and 0x02 have actions, and any other type is skipped. A
     * reply shorter than the byte index being checked throws, is caught, and gives FAIL.
     */
    private UpgradeResult processUpgradeData(byte[] data, int length, String address) {
        DeviceLog.info("MPos UpgradeProcess address: " + address);
        UpgradeResult result = UpgradeResult.FAIL;

        while(true) {
            // Each record: 1-byte type, 2-byte length, then the value
            byte T;
            byte[] LL = new byte[2];
            byte[] V;
            byte[] buffer;
            byte[] response;
            T = upgradeData[upgradeOffset];
            LL[0] = upgradeData[upgradeOffset + 1];
            LL[1] =upgradeData[upgradeOffset + 2];
            int len = ByteUtil2.bytesToInt(LL);
            V = new byte[len];
            try {
                // If the declared length runs past the image, arraycopy throws before copying, and
                // V stays zero-filled while the offsets still advance.
                System.arraycopy(upgradeData, upgradeOffset + 3, V, 0, len);
            }catch (Exception e) {
                if(e instanceof ArrayIndexOutOfBoundsException) {
                }
            }

            DeviceLog.debug("g_UpgPackDataIndex: " + upgradeOffset + 
                    "T: " + T + " ,L: " + len + " ,V: " + ByteUtil2.toHexString(V));
            // A record with a 4-byte value moves the offset forward by 7 and lowers
            // remainingLength by 7.
            upgradeOffset += 3 + len;
            remainingLength -= 3 + len;

            DeviceLog.debug("开始升级-----------");
            switch (T)
            {
                case 1:
                    DeviceLog.debug("升级Waitting Connection ...");
                    try
                    {
                        // Waits up to 5 s for any data and ignores its content, so a timeout does
                        // not fail the step.
                        receiveUpgradeData(5);
                    }
                    catch (Exception e)
                    {
                        result = UpgradeResult.FAIL;
                        e.printStackTrace();
                        return result;
                    }

                    break;
                case 0x12:
                    DeviceLog.debug("开始升级");
                    setUpgradeActive(false);
                    write(V);
                    try
                    {
                        response = receiveUpgradeData(5);
                        DeviceLog.debug("Read: " + ByteUtil2.toHexString(response));
                        // An empty reply (timeout) passes. A non-zero byte 3 ends the upgrade:
                        // 0x27 gives PACKED_ERROR and any other value gives LOWPOWER.
                        if (response.length != 0 && response[3] != 0)
                        {
                            DeviceLog.info("0x12电量低!");

                            if (response[3] == 0x27)
                                return UpgradeResult.PACKED_ERROR;
                            else
                                return UpgradeResult.LOWPOWER;
                        }

                    }
                    catch (Exception e)
                    {
                        DeviceLog.info("0x12升级失败 ...");
                        result = UpgradeResult.FAIL;
                        e.printStackTrace();
                        return result;
                    }
                    break;

                case 0x04:
                    // Reconnects with an empty address, not the caller's address.
                    DeviceLog.debug("关闭连接open ...");
                    close();
                    connect("");
                    break;
                case 0x11:
                    setUpgradeActive(true);
                    write(V);
                    try
                    {
                        // Unlike the 0x12 step, an empty reply here fails, as does a non-zero byte
                        // 6.
                        response = receiveUpgradeData(5);

                        DeviceLog.debug("Read: " + ByteUtil2.toHexString(response));

                        if (response.length == 0 || response[6] != 0)
                        {
                            DeviceLog.info("0x11升级失败");
                            result = UpgradeResult.FAIL;
                            return result;
                        }

                    }
                    catch (Exception e)
                    {
                        DeviceLog.info("0x11升级失败 ...");
                        result = UpgradeResult.FAIL;
                        e.printStackTrace();
                        return result;
                    }
                    break;

                case 0x03:
                    DeviceLog.debug("打开连接open ...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // The connection is checked up to three times, one second apart, and FAIL
                    // follows only after the third check still shows it down.
                    connect(address);

                    boolean f = isConnected();
                    DeviceLog.debug("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        f = isConnected();
                        DeviceLog.debug("+++++++++++++++222222222: open f = " + f);

                        if (!f) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            f = isConnected();
                            DeviceLog.debug("+++++++++++++++33333333: open f = " + f);
                            if (!f)
                            {
                                result = UpgradeResult.FAIL;
                                DeviceLog.info("+++++++++++++++4444444: open f = " + f);
                                return result;
                            }
                        }
                    }

                    break;
                case 0x02:
                    DeviceLog.debug("休眠Thread.sleep("+ ByteUtil2.bytesToInt(V) + ")");
                    try {
                        // The value is read as a count of seconds, so a value of 3 sleeps 3000 ms.
                        Thread.sleep(ByteUtil2.bytesToInt(V) * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    DeviceLog.debug("----------->升级后");
                    break;

            }
            // Only an exact zero ends the loop. A last record that overshoots the end leaves
            // remainingLength negative, and the loop goes on reading.
            if(remainingLength == 0) break;
        }

        if (remainingLength == 0) {
            result = UpgradeResult.SUCCESS;
            DeviceLog.debug("升级Success!");
        } else {
            result = UpgradeResult.FAIL;
        }

        return result;
    }

    protected void setSendCount(int value) {
        this.sendCount = value;
    }

    protected void setRetryCount(int value) {
        this.retryCount = value;
    }

    /**
     * Receives a waiting result from the device.
     *
     * @param time Timeout in seconds
     * @return The received data an ApduResponse.
     */
    public ApduResponse receiveCommandResult(int time) {
        ApduResponse response = null;
        try {
            // The wait adds extraTimeout to the caller's time, so time 30 waits about 35 s.
            // onReceiveFinish and setReceiver2(true) run on both the timeout and the normal path.
            response = receivePacket(time + extraTimeout);
            if (response == null) {
                DeviceLog.debug("[MPos] receiveCommandWaitResult time out");
                this.setReceiver2(true);
                this.onReceiveFinish();
                DeviceLog.trace("receiveCommandWaitResult(1)setReceiver(true);");
                return response;
            }
            // Cleared only after a reply; on timeout the flag stays set until the next clear.
            setQuitRequested(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DeviceLog.debug("MPos: receiveCommandWaitResult Exception");
        }
        this.onReceiveFinish();
        this.setReceiver2(true);
        return response;
    }

    private void sendBytes(byte[] data) {
        write(data);
    }

    protected int getSendCount() {
        return sendCount;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected boolean isWaitingFlag() {
        return waitingFlag;
    }

    private boolean waitingFlag = false;
    private int sendCount = 1;

    private int retryCount = 0;

    public int getWaitTime() {
        return waitTime;
    }

    public int getTimeout() {
        return this.timeout;
    }

    protected Context getContext() {
        return context;
    }

    protected boolean isSendDone() {
        return sendDone;
    }

    private boolean sendDone = false;

    protected int getPacketLimit() {
        return packetLimit;
    }

    private int packetLimit = 20;

    protected boolean isCheckEnabled() {
        return checkEnabled;
    }

    private boolean checkEnabled = true;

    public boolean isReceiver() {
        return receiver;
    }

    protected boolean isUpgradeActive() {
        return upgradeActive;
    }

    public boolean hasPacketError() {
        return packetError;
    }

    private boolean packetError = false;

    public boolean isQuitRequested() {
        return quitRequested;
    }

    public void setQuitRequested(boolean flag) {
        this.quitRequested = flag;
    }

    /**
     * Seconds added to every receiveCommandResult wait.
     */
    private int extraTimeout = 5;
    private int waitTime = 30;

    private ApduCommand lastPacket = null;

    public void setWaitTime(int time) {
        this.waitTime = time;
    }

    public void setPageSize(int size) {
        pageSize = size;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setConnType(MPOSService.BTCONNTYPE type) {
        connType = type;
    }

    protected boolean isResponseFlag() {
        return responseFlag;
    }

    /**
     * The same CRC handling as receivePacket, for a buffer the subclass already holds. An empty
     * buffer returns null and leaves packetError unchanged.
     */
    protected ApduResponse parsePacket(byte[] buffer) {
        ReceivedPacket packet = new ReceivedPacket(buffer);
        if (packet.getBytes().length == 0) {
            return null;
        }

        ApduResponse response = null;
        boolean error = false;

        if (packet.isCrcValid()) {
            response = new ApduResponse(packet);
        } else {
            DeviceLog.debug("MPos: read packet crc error");
            error = true;
        }
        this.setPacketError(error);
        return response;
    }

    /**
     * Keeps the command in lastPacket and clears waitingFlag and upgradeActive before writing.
     */
    public void sendPacket(ApduCommand packet) {
        this.setWaitingFlag(false);
        this.setUpgradeActive(false);
        this.lastPacket = packet;
        sendBytes(packet.getBytes());
    }

    /**
     * Always null in the base class.
     */
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return null;
    }

    /**
     * Copies the array and resets totalLength, remainingLength and upgradeOffset, so a new image
     * starts from byte 0. A null argument throws on data.length.
     */
    public void setUpgradeData(byte[] data) {
        int length = data.length;
        upgradeData = new byte[length];
        System.arraycopy(data, 0, upgradeData, 0, length);
        this.totalLength = length;
        this.remainingLength = length;
         DeviceLog.debug("data len:" + this.remainingLength);
        this.upgradeOffset = 0;
    }

    protected void setWaitingFlag(boolean waitingFlag) {
        this.waitingFlag = waitingFlag;
    }

    protected void setSendDone(boolean sendDone) {
        this.sendDone = sendDone;
    }

    public void setPacketError(boolean packetError) {
        this.packetError = packetError;
    }

    protected void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    /**
     * Sets the field that isReceiver reports; receiveCommandResult sets it to true after every
     * wait.
     */
    public void setReceiver2(boolean receiver) {
        this.receiver = receiver;
    }

    protected void setUpgradeActive(boolean upgradeActive) {
        this.upgradeActive = upgradeActive;
    }

    protected void setPacketLimit(int packetLimit) {
        this.packetLimit = packetLimit;
    }
}

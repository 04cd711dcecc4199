package com.albelor.xpos;

/**
 * A checked reply frame. The status is 0 when the reader took the command and 2 when it asks the app to pick an EMV
 * application; the result is the command's own outcome (0 = success). A frame the reader sends on its own (a request
 * during an EMV transaction, a progress note) carries the request in its instruction and sub-instruction, which
 * getCommandResult joins: 0x3451 asks for an application, 0x3447 for the PIN, 0x0041 tells that PIN entry runs.
 */
public class ApduResponse {
    private final byte[] raw;
    private final byte[] data;

    public ApduResponse(ReceivedPacket packet) {
        raw = packet.getBytes();
        int length = (raw[6] & 0xFF) | (raw[7] & 0xFF) << 8;
        data = new byte[length];
        System.arraycopy(raw, ReceivedPacket.HEADER, data, 0, length);
    }

    public byte[] getData() {
        return data;
    }

    public int getInstruction() {
        return raw[2] & 0xFF;
    }

    public int getCommandResult() {
        return (raw[2] & 0xFF) << 8 | (raw[3] & 0xFF);
    }

    public int getStatus() {
        return raw[4] & 0xFF;
    }

    public int result() {
        return raw[5] & 0xFF;
    }

    /** Status and result together: 0 only when the reader took the command and it succeeded. */
    public int resultCode() {
        return getStatus() << 8 | result();
    }

    public int length() {
        return data.length;
    }

    public byte getByte(int index) {
        return data[index];
    }

    public byte[] copyBytes(int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    public byte[] subBytes(int offset, int length) {
        return copyBytes(offset, length);
    }

    public byte[] rawBytes() {
        return raw;
    }
}

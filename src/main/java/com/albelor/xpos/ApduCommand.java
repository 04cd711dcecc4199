package com.albelor.xpos;

/**
 * One command frame to the reader:
 * STX (02), sequence, instruction, sub-instruction, timeout in seconds, 00, data length (2 bytes, low byte first),
 * data, then a CRC-16/CCITT (polynomial 1021, start FFFF, high byte first) over every byte between STX and the CRC.
 * Replies use the same frame, with the reader's status and result in bytes 4 and 5 (see ReceivedPacket).
 */
public class ApduCommand {
    static final int STX = 0x02;
    /** Sequence number of the next command; it wraps at one byte. */
    private static int sequence = 0;

    private final byte[] bytes;

    public ApduCommand(int ins, int sub, int timeout) {
        this(ins, sub, timeout, new byte[0]);
    }

    /** A command whose data is the single byte value. */
    public ApduCommand(int ins, int sub, int timeout, int value) {
        this(ins, sub, timeout, new byte[]{(byte) value});
    }

    public ApduCommand(int ins, int sub, int timeout, byte[] data) {
        bytes = new byte[ReceivedPacket.HEADER + data.length + 2];
        bytes[0] = STX;
        bytes[1] = (byte) sequence;
        sequence = (sequence + 1) & 0xFF;
        bytes[2] = (byte) ins;
        bytes[3] = (byte) sub;
        bytes[4] = (byte) timeout;
        bytes[6] = (byte) data.length;
        bytes[7] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, bytes, ReceivedPacket.HEADER, data.length);
        int crc = crc16(bytes, 1, bytes.length - 3);
        bytes[bytes.length - 2] = (byte) (crc >> 8);
        bytes[bytes.length - 1] = (byte) crc;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public static int getSequence() {
        return sequence;
    }

    public static void setSequence(int value) {
        sequence = value & 0xFF;
    }

    static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}

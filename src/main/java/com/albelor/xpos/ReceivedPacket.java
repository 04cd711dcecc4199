package com.albelor.xpos;

/**
 * One frame as read from the reader, in the layout of ApduCommand: an 8-byte header (STX, sequence, instruction,
 * sub-instruction, status, result, data length low and high), the data and a 2-byte CRC.
 */
public class ReceivedPacket {
    static final int HEADER = 8;

    private final byte[] bytes;

    public ReceivedPacket(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * False for a frame that is shorter than header and CRC, does not start with STX, whose length field disagrees
     * with its size, or whose CRC does not match.
     */
    public boolean isCrcValid() {
        if (bytes.length < HEADER + 2 || (bytes[0] & 0xFF) != ApduCommand.STX) {
            return false;
        }
        int length = (bytes[6] & 0xFF) | (bytes[7] & 0xFF) << 8;
        if (bytes.length != HEADER + length + 2) {
            return false;
        }
        int crc = (bytes[bytes.length - 2] & 0xFF) << 8 | (bytes[bytes.length - 1] & 0xFF);
        return crc == ApduCommand.crc16(bytes, 1, bytes.length - 3);
    }
}

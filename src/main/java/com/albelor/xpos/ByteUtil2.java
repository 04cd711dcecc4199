package com.albelor.xpos;

import java.util.Hashtable;

/**
 * Byte and hex helpers of the driver. Hex is upper case. Lengths and counters on the wire are little-endian
 * (low byte first); bytesToInt and intToMinimalBytes are big-endian, so callers reverse wire bytes for them.
 */
public class ByteUtil2 {

    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return hex.toString();
    }

    public static String bytesToHex(byte[] data) {
        return toHexString(data);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Four bytes, low byte first. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** A two-byte length, low byte first. */
    public static byte[] intToLengthBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /** Big-endian, without leading zero bytes (at least one byte): 5 gives 05, 300 gives 01 2C. */
    public static byte[] intToMinimalBytes(int value) {
        int size = 1;
        while (size < 4 && (value >>> (8 * size)) != 0) {
            size++;
        }
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >>> (8 * (size - 1 - i)));
        }
        return bytes;
    }

    /** Unsigned, big-endian. */
    public static int bytesToInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }

    /** Up to four bytes from offset, low byte first. */
    public static int readInt(byte[] data, int offset) {
        int value = 0;
        for (int i = Math.min(data.length, offset + 4) - 1; i >= offset; i--) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }

    public static String intToHex(int value) {
        return toHexString(intToMinimalBytes(value));
    }

    /** The byte length of a hex string as a two-byte length, low byte first: 300 bytes give "2C01". */
    public static String lengthHex(String hex) {
        return toHexString(intToLengthBytes(hex.length() / 2));
    }

    public static Hashtable<String, String> parseType32Data(String data) {
        return parseTlv(data);
    }

    public static Hashtable<String, String> parseType17Data(String data) {
        return parseTlv(data);
    }

    public static Hashtable<String, String> parseType23Data(String data) {
        return parseTlv(data);
    }

    /** The bytes after a card block: the POS id as text. */
    public static Hashtable<String, String> parseExtraData(int type, byte[] data) {
        Hashtable<String, String> table = new Hashtable<>();
        table.put("posID", new String(data));
        return table;
    }

    /**
     * BER-TLV hex to a table of tag to value (both hex). Tags of two or more bytes and lengths in the 81/82 forms are
     * read; parsing stops at the first element that runs past the data.
     */
    static Hashtable<String, String> parseTlv(String hex) {
        Hashtable<String, String> table = new Hashtable<>();
        byte[] data = hexToBytes(hex);
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                break;
            }
            String tag = toHexString(java.util.Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length - 0x80;
                if (count > 2 || i + count > data.length) {
                    break;
                }
                length = bytesToInt(java.util.Arrays.copyOfRange(data, i, i + count));
                i += count;
            }
            if (i + length > data.length) {
                break;
            }
            table.put(tag, toHexString(java.util.Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return table;
    }
}

/*
 * Converts between byte arrays and uppercase hex text. It also reads big-endian numbers from 1-,
 * 2-, 4- or 8-byte arrays through ByteBuffer and throws UnsupportedEncodingException for other
 * lengths.
 */
package com.zaltano.tdm.devicecontrol.utilities.conversions;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class ByteArrayConversion {
    private ByteArrayConversion() {}

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte into 0..255, so -1 becomes 255 and prints as FF. An
            // empty array gives an empty string.
            int v = bytes[j] & 0xFF;
            chars[j * 2] = hexArray[v >>> 4];
            chars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        // Every 0x is removed before uppercasing, so 0x1aff becomes 1AFF and yields 26 and -1. A
        // 0X prefix survives as X and fails the pattern check, as does odd-length or empty input.
        hex = hex.replace("0x", "").toUpperCase();
        if (!hex.matches("([0-9A-F][0-9A-F])+")) {
            throw new IllegalArgumentException();
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            char upper = hex.charAt(i * 2);
            char lower = hex.charAt(i * 2 + 1);
            data[i] = (byte)(characterValue(upper) * 16 + characterValue(lower));
        }
        return data;
    }

    public static double bytesToDouble(byte[] byteArray) throws UnsupportedEncodingException {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        if (byteArray.length == 4) {
            // Four bytes are read as a float and widened; eight bytes are read as a double.
            return buffer.getFloat();
        } else if (byteArray.length == 8) {
            return buffer.getDouble();
        } else {
            throw new UnsupportedEncodingException();
        }
    }

    /**
     * Masks the sign-extended result: {0xFF} reads as -1 and masks to 255, and {0xFF, 0xFE} reads
     * as -2 and masks to 65534.
     */
    public static int bytesToUint(byte[] byteArray) throws UnsupportedEncodingException {
        // One and two bytes are read unsigned; four and eight bytes do not fit an unsigned int.
        return bytesToInt(byteArray) & (byteArray.length == 1 ? 0xFF : byteArray.length == 2 ? 0xFFFF : -1);
    }

    public static int bytesToInt(byte[] byteArray) throws UnsupportedEncodingException {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        int val;
        switch (byteArray.length) {
            case 1:
                // A single byte is read signed, so 0x80 gives -128.
                val = buffer.get();
                break;
            case 2:
                val = buffer.getShort();
                break;
            case 4:
                val = buffer.getInt();
                break;
            case 8:
                // Eight bytes keep only their low 32 bits.
                val = (int)buffer.getLong();
                break;
            default:
                throw new UnsupportedEncodingException();
        }

        return val;
    }

    /**
     * Accepts only uppercase digits. The 0 default is never reached from hexToBytes, because its
     * pattern check runs first.
     */
    private static byte characterValue(char hexCharacter) {
        switch (hexCharacter) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'A':
                return 10;
            case 'B':
                return 11;
            case 'C':
                return 12;
            case 'D':
                return 13;
            case 'E':
                return 14;
            case 'F':
                return 15;
            default:
                return 0;
        }
    }
}

package com.zaltano.tdm.devicecontrol.utilities.security;

import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1Hash {
    private SHA1Hash() {}

    /**
     * Takes a string and returns the SHA-1 hash from it.
     *
     * @param data The string to hash
     * @return The hash as a hexadecimal string
     */
    public static String sha1Hash(String data) {
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            // The UTF-8 encoding is fixed, so the same input gives the same hex digest on any
            // device. A null input throws NullPointerException.
            byte[] raw = data.getBytes(StandardCharsets.UTF_8);
            crypt.update(raw, 0, raw.length);
            return ByteArrayConversion.bytesToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Every Java platform must provide SHA-1, so this null return is practically
            // unreachable, but callers still receive null in that case.
            return null;
        }
    }
}

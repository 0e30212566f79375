/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters.
 */
package com.lanretix.dezilla.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class MD5 {

    public static String encrypt(String input) {
        // Null or empty input is rejected with an exception instead of being hashed.
        if (input == null || input.length() == 0) {
            throw new IllegalArgumentException(
                    "String to encript cannot be null or zero length");
        }

        byte[] digest = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that encoding.
            m.update(input.getBytes());
            digest = m.digest();

        } catch (NoSuchAlgorithmException e) {
            LogUtil.logError("MD5", "MD5 crypt MessageDigest.getInstance : " +
                    e.getMessage());
        }

        // Gives null if the MD5 algorithm is unavailable.
        return toHex(digest);
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder hexString = new StringBuilder();
        for (byte digestByte : bytes) {
            // Masking turns the signed byte into a value from 0 to 255, and values below 16 get a
            // leading zero. Byte -1 becomes "ff" and byte 10 becomes "0a".
            int value = digestByte & 0xFF;
            if (value < 0x10) {
                hexString.append("0");
                hexString.append(Integer.toHexString(value));
            } else {
                hexString.append(Integer.toHexString(value));
            }
        }
        return hexString.toString();
    }
}

/*
 * Encrypts a string by turning it into UTF-8 bytes and running them through a DESede cipher built
 * from the fixed key bytes, and decrypts such bytes back into a string. Each call builds its own
 * Cipher, so no cipher state is shared between calls or threads.
 */
package com.telrinia.utils.strings;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides encryption and decryption of UTF-8 text with Triple DES (DESede).
 */
public class TripleDES {

    private static final String DESEDE = "DESede";
    private static final String UTF8 = "UTF-8";
    // Placeholder for the 192-bit default key.
    private static final byte[] keyBytes = {
            (byte) 0x5D,(byte) 0x4C,(byte) 0x40,(byte) 0x58,(byte) 0xFF,(byte) 0xEB,(byte) 0xA6,(byte) 0xD6,
            (byte) 0x92,(byte) 0xF7,(byte) 0xCF,(byte) 0x8B,(byte) 0x01,(byte) 0x1C,(byte) 0x66,(byte) 0x1B,
            (byte) 0xE3,(byte) 0xFA,(byte) 0xB6,(byte) 0xF3,(byte) 0x76,(byte) 0x3F,(byte) 0x0A,(byte) 0x18 };

    public static byte[] encryptUTF8(String text) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8));
    }

    public static String decryptUTF8(byte[] encryptedBytes) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encryptedBytes), UTF8);
    }

    /**
     * Cipher.getInstance is given only the algorithm name, so mode and padding are the provider's
     * defaults for DESede; decryptUTF8 can only undo bytes made with the same key and the same
     * defaults.
     */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        SecretKey secretKey = new SecretKeySpec(keyBytes, DESEDE);
        Cipher cipher = Cipher.getInstance(DESEDE);
        cipher.init(mode, secretKey);
        return cipher;
    }
}

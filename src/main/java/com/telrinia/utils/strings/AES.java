/*
 * Encrypts and decrypts byte arrays with AES through javax.crypto.Cipher. Every overload passes
 * its work to the five-argument encrypt or decrypt. That method builds a transformation string
 * with getAlgorithmString, wraps the key bytes in a SecretKeySpec, creates a fresh Cipher and runs
 * doFinal over the whole array in one call. Overloads without a key use keyBytes, and overloads
 * with an IV but no mode use CBC with PKCS5Padding. The one-argument forms pass null mode, padding
 * and IV, so the transformation is plain "AES" and the provider chooses the mode and padding. No
 * state is kept between calls.
 */
package com.telrinia.utils.strings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides encryption and decryption utility methods for AES.
 */
public class AES {
    
    /**
     * Serves both as the prefix of every transformation string and as the algorithm name given to
     * each SecretKeySpec.
     */
    private static final String AES = "AES";
    private static final String AES_CBC_MODE = "CBC";
    private static final String AES_PKCS5_PADDING = "PKCS5Padding";
    // Placeholder for the 192-bit default key.
    private static final byte[] keyBytes = {
            (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
            (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 };
    
    /**
     * Null mode and padding make getAlgorithmString return plain "AES", and a null IV skips the
     * IvParameterSpec, so output from here pairs with the one-argument decrypt.
     */
    public static byte[] encrypt(byte[] plainTextBytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
        IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        return encrypt(null, null, keyBytes, plainTextBytes, null);
    }

    /**
     * In CBC mode the IV must be 16 bytes, the AES block size, or Cipher.init throws
     * InvalidAlgorithmParameterException.
     */
    public static byte[] encrypt(byte[] plainTextBytes, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
        IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        return encrypt(keyBytes, plainTextBytes, iv);
    }
    
    public static byte[] encrypt(byte[] keyBytes, byte[] plainTextBytes, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
        IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        return encrypt(AES_CBC_MODE, AES_PKCS5_PADDING, keyBytes, plainTextBytes, iv);
    }
    
    /**
     * keyBytes must be 16, 24 or 32 bytes long for AES; any other length fails at cipher.init with
     * InvalidKeyException.
     */
    public static byte[] encrypt(String cipherMode, String cipherPadding, byte[] keyBytes, byte[] plainTextBytes, byte[] iv) throws InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        String aesAlgo = getAlgorithmString(cipherMode, cipherPadding);
        SecretKey secretKey = new SecretKeySpec(keyBytes, AES);
        Cipher cipher = Cipher.getInstance(aesAlgo);
        // The IvParameterSpec is built only when an IV is given; otherwise the cipher is
        // initialised with the key alone and the provider handles the mode's parameters.
        if(iv != null) {
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        } else {
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
        }
        // With PKCS5Padding the output is rounded up to the next multiple of 16, with a whole
        // extra block on exact multiples: 20 bytes give 32, and 16 bytes also give 32.
        return cipher.doFinal(plainTextBytes);
    }
    
    public static byte[] decrypt(byte[] encryptedBytes) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
        NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return decrypt(null, null, keyBytes, encryptedBytes, null);
    }

    public static byte[] decrypt(byte[] encryptedBytes, byte[] iv) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
        NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return decrypt(keyBytes, encryptedBytes, iv);
    }
    
    public static byte[] decrypt(byte[] keyBytes, byte[] encryptedBytes, byte[] iv) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
        NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return decrypt(AES_CBC_MODE, AES_PKCS5_PADDING, keyBytes, encryptedBytes, iv);
    }
    
    /**
     * Needs the same mode, padding, key and IV that were used to encrypt; a mismatch usually
     * surfaces in doFinal as BadPaddingException when the padding is checked.
     */
    public static byte[] decrypt(String cipherMode, String cipherPadding, byte[] keyBytes, byte[] encryptedBytes, byte[] iv) throws IOException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        String aesAlgo = getAlgorithmString(cipherMode, cipherPadding);
        SecretKey secretKey = new SecretKeySpec(keyBytes, AES);
        Cipher cipher = Cipher.getInstance(aesAlgo);
        if(iv != null) {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        }
        return cipher.doFinal(encryptedBytes);
    }
    
    private static String getAlgorithmString(String cipherMode, String cipherPadding) {
        // Padding is appended only when a mode is given: ("CBC", "PKCS5Padding") gives
        // "AES/CBC/PKCS5Padding", ("CBC", null) gives "AES/CBC", and (null, anything) gives "AES".
        return AES + ((cipherMode != null) ? "/" + cipherMode + ((cipherPadding != null) ? "/" + cipherPadding  : "") : "");
    }
    
}

package com.obnezo.sdk.util;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Handles Encryption functions.
 */
public final class EncryptionHandler {

    private static final String TAG = "idtm_EncryptionHandler";
    // 8-byte Salt
    private static final byte[] SALT = {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };

    // Iteration count
    private static final int ITERATION_COUNT = 19;

    private Cipher ecipher;

    private Cipher dcipher;

    public EncryptionHandler(String passPhrase) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException {
        // Create the key
        KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATION_COUNT);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES", "BC").generateSecret(keySpec);
        ecipher = Cipher.getInstance(key.getAlgorithm(), "BC");
        dcipher = Cipher.getInstance(key.getAlgorithm(), "BC");

        // Prepare the parameter to the ciphers
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);

        ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
    }

    /**
     * Encrypts with DES. No exceptions are thrown.
     *
     * @param value The value to encrypt. Value is returned as is in case of exceptions.
     * @return The Cipher-Text.
     */
    public String encryptWithDESNoError(String value) {
        if (value != null) {
            try {
                value = encryptWithDES(value);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e);
            } catch (IllegalBlockSizeException e) {
                Log.w(TAG, e);
            } catch (BadPaddingException e) {
                Log.w(TAG, e);
            }
        }
        return value;
    }

    /**
     * Decrypts with DES. No exceptions are thrown.
     *
     * @param value The value to decrypt. Value is returned as is in case of exceptions.
     * @return The Clear-Text.
     */
    public String decryptWithDESNoError(String value) {
        if (value != null) {
            try {
                value = decryptWithDES(value);
            } catch (IOException e) {
                Log.w(TAG, e);
            } catch (IllegalBlockSizeException e) {
                Log.w(TAG, e);
            } catch (BadPaddingException e) {
                Log.w(TAG, e);
            }
        }
        return value;
    }

    /**
     * Encrypts with DES.
     *
     * @param value The value to encrypt.
     * @return The Cipher-Text.
     * @throws UnsupportedEncodingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encryptWithDES(String value) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = ValueUtils.getBytes(value);
        byte[] enc = ecipher.doFinal(data);
        return Base64.encodeToString(enc, Base64.DEFAULT);
    }

    /**
     * Decrypts with DES.
     *
     * @param value The value to decrypt.
     * @return The Clear-Text.
     * @throws IOException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String decryptWithDES(String value) throws IOException, IllegalBlockSizeException, BadPaddingException {
        if (value == null) {
            throw new IllegalArgumentException("Cannot decrypt DES with null value");
        }
        byte[] dec = Base64.decode(value, Base64.DEFAULT);
        byte[] data = dcipher.doFinal(dec);
        return ValueUtils.getString(data);
    }

    public static String encryptWithSHA1(String value) {
        if (value != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(ValueUtils.getBytes(value));
                value = ValueUtils.convertToHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, e);
            }
        }

        return value;
    }

    public static String encryptWithMD5(String value) {
        if (value != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] valueBytes = value.getBytes();

                md.reset();
                byte[] digested = md.digest(valueBytes);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < digested.length; i++) {
                    sb.append(String.format("%02x", 0xFF & digested[i]));
                }
                value = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, e);
            }
        }

        return value;
    }
}

/*
 * Derives an AES key from the device's ANDROID_ID and keeps one encrypting and one decrypting
 * Cipher built from it. Encrypted bytes travel as lowercase hex strings, written by toHex and
 * parsed by fromHex, so they fit in setting names and values. Both public methods return their
 * input unchanged on any failure instead of throwing.
 */
package com.yahoo.mobile.client.android.snoopy.partner;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SettingsCipher is used to provide the encryption and decryption provider methods for the Settings
 * read/write. The provider should be initialized with the original Context and then use the
 * provided method to encrypt and decrypt the sensitive data.
 */
public class SettingsCipher {

    private static final String TAG = SettingsCipher.class.getSimpleName();

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public SettingsCipher(final Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Doubling the ID doubles the key length: a 16-character hex ID becomes 32 characters,
        // which fromHex packs into 16 bytes for an AES-128 key.
        value = value + value;

        byte[] data = fromHex(value);

        SecretKeySpec key = new SecretKeySpec(data, "AES");

        try {
            encryptCipher = Cipher.getInstance("AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, encryptCipher.getParameters());

            decryptCipher = Cipher.getInstance("AES");
            decryptCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            Log.w(TAG, "Can not create the encryption objects");
        }
    }

    /**
     * PartnerSettings needs the same hex for the same key name on every call, or the setting name
     * it builds would not match the stored one.
     */
    public String encrypt(final String data) {
        String encrypted = data;
        try {
            byte[] dataBytes = data.getBytes("UTF-8");
            byte[] encryptedData = encryptCipher.doFinal(dataBytes);
            encrypted = toHex(encryptedData, 0, encryptedData.length);
        } catch (Exception e) {
            Log.w(TAG, "Can not encrypt the data");
        }
        return encrypted;
    }

    public String decrypt(final String encrypted) {
        String data = encrypted;
        try {
            byte[] encryptedData = fromHex(encrypted);
            byte[] dataBytes = decryptCipher.doFinal(encryptedData);
            data = new String(dataBytes, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "Can not decrypt the data");
        }
        return data;
    }

    private String toHex(byte[] bytes, final int offset, final int length) {
        char[] resultHex = new char[length * 2];
        int index = 0;
        int idx;
        for (int i = offset, last = offset + length; i < last; ++i) {
            idx = bytes[i] & 0x000000FF;
            // For the byte -91 the mask gives 165, whose high nibble 10 and low nibble 5 give
            // "a5".
            resultHex[index++] = HEX_DIGITS[(idx >> 4) & 0x0000000F];
            resultHex[index++] = HEX_DIGITS[idx & 0x0000000F];
        }
        return new String(resultHex);
    }

    private byte[] fromHex(final String hex) {
        // Two characters make one byte, so "0a1f" gives {10, 31}; an odd trailing character is
        // ignored.
        byte[] bytes = new byte[hex.length() >> 1];
        int index = 0;
        int current;
        for (int i = 0, last = bytes.length; i < last; ++i) {
            current = hexDigitValue(hex.charAt(index++)) << 4;
            current = current | hexDigitValue(hex.charAt(index++));
            bytes[i] = (byte) current;
        }
        return bytes;
    }

    private int hexDigitValue(final int hexCode) {
        if (hexCode >= '0' && hexCode <= '9') {
            return (hexCode - '0');
        }
        if (hexCode >= 'a' && hexCode <= 'f') {
            return ((hexCode - 'a') + 10);
        }
        // Both letter cases are accepted; any other character gives -1.
        if (hexCode >= 'A' && hexCode <= 'F') {
            return ((hexCode - 'A') + 10);
        }
        return -1;
    }
}

/*
 * Turns text into Base64 of DES/ECB/PKCS5 ciphertext and back, using one fixed key that getCipher
 * builds afresh for each call. On any failure, both public methods log and return "" instead of
 * throwing, so a caller can't tell a failed encryption from empty input.
 */
package com.lanvenex.mta.sdk;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with Base64 text, for the GUID kept in the system settings and on the sdcard and read by every
 * app of this SDK.
 */
public class DESCoder {
    private static final String TAG = "DESCoder";
    private static final String KEY = "mtasdkey";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static Cipher getCipher(int mode) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The key bytes come from KEY in UTF-8, and DESKeySpec reads their first 8 bytes.
        cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY.getBytes(UTF8))));
        return cipher;
    }

    public static String encryptData(String data) {
        try {
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(UTF8));
            // NO_WRAP keeps the output on one line, to match the NO_WRAP decode below.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, "encryptData, ex: " + ex.toString());
            return "";
        }
    }

    /**
     * @return "" for null, empty or undecodable text
     */
    public static String decryptData(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            // Bad Base64 or a final block that fails the padding check throws, so text that
            // encryptData did not write comes back as "".
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(decrypted, UTF8);
        } catch (Exception ex) {
            Log.e(TAG, "decryptData, ex: " + ex.toString());
            return "";
        }
    }
}

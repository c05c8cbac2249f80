/*
 * Computes lowercase hex MD5 digests and HMAC-MD5 signatures of strings. Both hash methods hand
 * their raw bytes to toHexString, which also turns a null result from a caught exception into an
 * empty string.
 */
package com.belvaren.monetize.base64;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoSerialization {

    private static final String ALGORITHM_HMAC_MD_5 = "HmacMD5";
    private static final String ALGORITHM_MD_5 = "MD5";

    @NonNull
    public static String toHMACMD5(String text, String key) {
        // Stays null if key encoding, algorithm lookup or key init fails, so the method then
        // returns "" instead of throwing; a null text or key still throws NullPointerException.
        byte[] rawHmac = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM_HMAC_MD_5);
            Mac mac = Mac.getInstance(ALGORITHM_HMAC_MD_5);
            mac.init(secretKey);
            byte[] data = text.getBytes("ASCII");
            rawHmac = mac.doFinal(data);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return toHexString(rawHmac);
    }

    @NonNull
    public static String toHexString(byte[] bytes) {
        String hexString;
        if (bytes == null) {
            hexString = "";
        } else {
            StringBuilder hash = new StringBuilder();
            for (byte aByte : bytes) {
                // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a
                // zero-padded pair: byte 0x0A gives "10a", then "0a"; byte -1 gives 0x1FF, then
                // "ff".
                hash.append(Integer.toHexString((aByte & 0xFF) | 0x100).substring(1, 3));
            }
            hexString = hash.toString();
        }
        return hexString;
    }

    @NonNull
    public static String toMD5(String token) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM_MD_5);
            hash = digest.digest(token.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return toHexString(hash);
    }

}

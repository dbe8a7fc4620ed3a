/*
 * Decrypts byte arrays and streams with a symmetric key, given either as a SecretKey or as
 * URL-safe Base64 text with an algorithm name that defaults to AES. Each overload funnels into
 * decrypt(byte[], SecretKey), and any failure along the way yields null rather than an exception.
 * The String variants build text from the bytes with the platform default charset.
 */
package com.zentedor.ape.utils;

import android.util.Base64;

import com.zentedor.ape.io.APIOUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static final String ALGORITHM_AES = "AES";

    private static SecretKey createSecretKey(byte[] data, String algorithm) {
        return new SecretKeySpec(data, algorithm);
    }

    public static byte[] decrypt(byte[] data, SecretKey key) {
        byte[] decrypt = null;
        try {
            // The key is rebuilt as a SecretKeySpec from its encoded bytes and algorithm, and the
            // cipher is requested by the bare algorithm name, so the provider's default mode and
            // padding apply.
            SecretKeySpec secretKeySpecification = new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
            Cipher cipher = Cipher.getInstance(key.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpecification);
            decrypt = cipher.doFinal(data);
        } catch(Exception exception) {
            // decryption failed, null is returned
        }
        return decrypt;
    }

    public static byte[] decrypt(byte[] data, String key, String algorithm) {
        byte[] decrypt = null;
        try {
            if(algorithm == null) {
                algorithm = ALGORITHM_AES;
            }
            // The key text is decoded with the URL_SAFE flag; a key whose decoded length the
            // algorithm rejects fails inside decrypt and yields null.
            decrypt = decrypt(data, createSecretKey(Base64.decode(key, Base64.URL_SAFE), algorithm));
        } catch(Exception exception) {
            // invalid key, null is returned
        }
        return decrypt;
    }

    public static String decryptToString(byte[] data, String key, String algorithm) {
        byte[] decrypt = decrypt(data, key, algorithm);
        return decrypt != null ? new String(decrypt) : null;
    }

    public static byte[] decrypt(InputStream stream, String key, String algorithm) throws IOException {
        byte[] decrypt = null;
        try {
            // With a null key the stream's bytes are returned as read, with no decryption.
            if (key != null) {
                decrypt = decrypt(APIOUtils.toByteArray(stream), key, algorithm);			
            } else {
                decrypt = APIOUtils.toByteArray(stream);
            }
        } catch(Exception exception) {
            decrypt = null;
        } finally {
            // The stream is always closed here; an IOException from close is the only exception
            // this method lets through.
            stream.close();
        }
        return decrypt;
    }

    public static String decrypt2String(InputStream stream, String key, String algorithm) throws IOException {
        byte[] decrypt = decrypt(stream, key, algorithm);
        return decrypt != null ? new String(decrypt) : null;
    }
}

/*
 * Emptiness checks plus RSA helpers. generatePublicKey turns base64 X.509 text into a key, and
 * verifySign checks a base64 SHA256withRSA signature over a string's UTF-8 bytes with the key
 * SdkState holds.
 */
package com.garvevio.opensdk.m;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Crypto {

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * null 或空字符串
     */
    public static boolean isEmpty(Object value) {
        // Any non-text object other than null counts as non-empty, for example Integer 0.
        return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * 由 base64 的 X.509 公钥生成 RSA 公钥
     */
    public static RSAPublicKey generatePublicKey(String publicKeyBase64)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Bytes that do not form a valid X.509 key throw InvalidKeySpecException.
        byte[] keyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        return (RSAPublicKey) key;
    }

    /**
     * 用 SdkState 的公钥校验 data 的 base64 签名 (SHA256withRSA)
     */
    public static boolean verifySign(String data, String sign) {
        RSAPublicKey publicKey = SdkState.getPublicKey();
        // No key, no data or no signature gives false instead of an exception.
        if (publicKey == null || isEmpty(data) || isEmpty(sign)) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.error("verifySign: " + e);
            return false;
        }
    }
}

/*
 * Rebuilds an RSA public key from its hex parts and encrypts one block of data with it, using
 * PKCS#1 v1.5 padding.
 */
package com.dalvelio.ptt.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

    /** The server's public key from its modulus and exponent, both written in hexadecimal. */
    public static RSAPublicKey getPublicKey(String modulus, String exponent) throws Exception {
        // Radix 16 parses "010001" as 65537; text that isn't hex throws NumberFormatException.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    public static byte[] encryptData(byte[] data, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // A single doFinal takes at most the key size in bytes minus 11; for a 2048-bit key that
        // is 245 bytes. Longer input throws.
        return cipher.doFinal(data);
    }
}

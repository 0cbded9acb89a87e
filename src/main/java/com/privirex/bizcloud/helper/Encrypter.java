/*
 * Encrypts strings to bytes and decrypts them back with Triple DES in CBC mode, using a key and IV
 * fixed at construction. The constructor builds the SecretKey and IvParameterSpec once, and each
 * call creates and initialises its own Cipher from them. Any failure is rethrown as an unchecked
 * exception.
 */
package com.privirex.bizcloud.helper;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Encrypter {
    private SecretKey key;
    private IvParameterSpec iv;

    public Encrypter(String keyIn, String ivIn) {
        try {
            byte[] keyBytes = keyIn.getBytes(StandardCharsets.UTF_8);
            // DESedeKeySpec reads the first 24 bytes and throws if the UTF-8 key has fewer, which
            // surfaces as IllegalArgumentException.
            KeySpec keySpec = new DESedeKeySpec(keyBytes);
            key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            // The IV bytes use the platform default charset. CBC with this cipher needs exactly 8
            // bytes, and a wrong length fails at init in encryptByte or decryptByte, not here.
            iv = new IvParameterSpec(ivIn.getBytes());
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not initialise key", e);
        }
    }

    public byte[] encryptByte(String value) {
        try {
            // ZeroBytePadding fills the last block with zero bytes up to a multiple of 8. This
            // name must be supported by an installed provider, or getInstance throws.
            Cipher encryptCipher = Cipher.getInstance("DESede/CBC/ZeroBytePadding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);

            // The cipher is initialised before the null check, so key or IV errors are thrown even
            // for a null value.
            if (value == null) {
                return null;
            }

            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            return encryptCipher.doFinal(text);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decryptByte(byte[] value) {
        try {
            Cipher decryptCipher = Cipher.getInstance("DESede/CBC/ZeroBytePadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);

            if (value == null) {
                return null;
            }
            byte[] decoded = decryptCipher.doFinal(value);

            // trim() drops the zero padding bytes, since they are below space. It also strips any
            // leading or trailing whitespace of the original text, so " ab " decrypts to "ab".
            return new String(decoded, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

}

/*
 * Encrypts and decrypts strings with AES in CBC mode, using a password-based key derived from two
 * caller strings and a salt. The constructor builds one encrypting and one decrypting Cipher and
 * keeps them for the object's life. encrypt prefixes a fixed header to the text, encrypts its
 * UTF-8 bytes and returns Base64. decrypt reverses this and rejects output that lacks the header,
 * which is how a wrong key or corrupted data shows up. Failures surface as the unchecked
 * CryptorException.
 */
package com.torleno.commonandroid.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptor {
    private static final String UTF8 = "UTF-8";
    private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = new byte[] { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };
    /**
     * Its 43 characters are what decrypt strips after confirming the prefix; encrypt writes the
     * same text as a literal, so the two must stay identical.
     */
    private static final String header = "com.android.vending.licensing.AESCryptor-1|";
    private Cipher mEncryptor;
    private Cipher mDecryptor;

    public AESCryptor(byte[] salt, String s1, String s2) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            // The two strings are concatenated into the password; derivation runs 1024 iterations
            // for a 256-bit key, and the derived bytes are rewrapped as a plain AES key for the
            // Cipher.
            KeySpec keySpec = new PBEKeySpec((s1 + s2).toCharArray(), salt, 1024, 256);
            SecretKey tmp = keyFactory.generateSecret(keySpec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            // Mode 1 is Cipher.ENCRYPT_MODE and mode 2 below is Cipher.DECRYPT_MODE; both ciphers
            // share the same key and IV, which decrypt relies on to undo encrypt.
            mEncryptor.init(1, secret, new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mDecryptor.init(2, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            // A missing algorithm or provider becomes an unchecked exception, so construction
            // either yields both ciphers or fails outright.
            throw new AESCryptor.CryptorException("Invalid environment", e);
        }
    }

    /**
     * Null maps to null. doFinal returns the cipher to its initialized state, so the same instance
     * can encrypt again on the next call.
     */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        } else {
            String encrypted;
            try {
                byte[] b = this.mEncryptor.doFinal(("com.android.vending.licensing.AESCryptor-1|" + plain).getBytes("UTF-8"));
                encrypted = Base64.encode(b);
            } catch (UnsupportedEncodingException e) {
                throw new AESCryptor.CryptorException("Invalid environment", e);
            } catch (GeneralSecurityException e) {
                throw new AESCryptor.CryptorException("Invalid environment", e);
            }

            return encrypted;
        }
    }

    public String decrypt(String cipher) {
        if (cipher == null) {
            return null;
        } else {
            try {
                byte[] data = Base64.decode(cipher);
                String s = new String(this.mDecryptor.doFinal(data), "UTF-8");
                // Decryption that succeeds but yields text not starting with the header is
                // rejected, so bad input or a wrong key is reported here even when the padding
                // happened to check out.
                if(s.indexOf(header) != 0) {
                    throw new CryptorException("Header not found (invalid data or key):"+ cipher);
                }
                // 43 is the header's length, leaving exactly the text that was passed to encrypt.
                s = s.substring(43, s.length());
                return s;
            } catch (Base64.DecoderException e) {
                throw new AESCryptor.CryptorException(e.getMessage()+ ":"+ cipher, e);
            } catch (IllegalBlockSizeException e) {
                throw new AESCryptor.CryptorException(e.getMessage()+ ":"+ cipher, e);
            } catch (BadPaddingException e) {
                throw new AESCryptor.CryptorException(e.getMessage()+ ":"+ cipher, e);
            } catch (UnsupportedEncodingException e) {
                throw new AESCryptor.CryptorException("Invalid environment", e);
            }
        }
    }

    /**
     * Unchecked so that callers of encrypt and decrypt need not declare crypto or encoding
     * exceptions.
     */
    public static class CryptorException extends RuntimeException {
        public CryptorException(String reason) {
            super(reason);
        }

        public CryptorException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }
}

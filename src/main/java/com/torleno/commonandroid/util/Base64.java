package com.torleno.commonandroid.util;

/**
 * Base64 coding of the cryptor's values, handed to the platform's android.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] source) {

        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);

    }

    /**
     * Throws DecoderException when the text is not valid Base64.
     */
    public static byte[] decode(String source) throws DecoderException {

        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new DecoderException(e.getMessage());
        }

    }

    public static class DecoderException extends Exception {
        public DecoderException(String reason) {
            super(reason);
        }
    }
}

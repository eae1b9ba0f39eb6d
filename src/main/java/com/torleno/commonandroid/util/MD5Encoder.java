/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, two per
 * byte, high nibble first.
 */
package com.torleno.commonandroid.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encoder {

    private static String convertToHex(byte[] data) {

        StringBuffer buf = new StringBuffer();

        char achar;

        for (int i=0 ; i<data.length ; i++) {

            // >>> widens the byte to an int with its sign bits, and & 0x0F keeps only the high
            // nibble. Byte 0xA5 gives 10 then 5, written "a5".
            int halfbyte = (data[i] >>> 4) & 0x0F;

            int halfCount = 0;

            do {

                if ((0 <= halfbyte) && (halfbyte <= 9))

                    achar = (char) ('0' + halfbyte);

                else

                    achar = (char) ('a' + (halfbyte - 10));

                buf.append(achar);

                // The do-while runs twice per byte, with halfCount 0 and then 1, so the low nibble
                // is written second.
                halfbyte = data[i] & 0x0F;

            } while(halfCount++ < 1);

        }
        return buf.toString();
    }
    public static String getMD5(String message) {

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(message.getBytes());

            String md5hash = convertToHex (md.digest());

            return md5hash;

        } catch (NoSuchAlgorithmException e) {

            throw new RuntimeException("md5 error", e);

        }

    }


}

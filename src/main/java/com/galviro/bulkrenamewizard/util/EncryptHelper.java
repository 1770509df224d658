/*
 * Hashes strings with MD5 and builds app serial keys: getEncryptedAppSerial appends a hash and a
 * length suffix, and getDecryptedAppSerial reads that suffix to recover the original key.
 */
package com.galviro.bulkrenamewizard.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class EncryptHelper {

    public static String getMD5String(String input) {
        String result = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // @formatter:off
            byte[] bytes = input.getBytes("UTF-8");
            md5.update(bytes, 0, input.length());
            byte digest[] = md5.digest();
            // Signum 1 reads the digest as a positive number, so the hex text has no minus sign.
            result = new BigInteger(1, digest).toString(16);
            // @formatter:on

        } catch (Exception e) {
            // Any failure, a null input included, is logged and the method returns null.
            C.log(e);
        }

        return result;
    }

    public static String getExportKeyString(String appSerial, String loginKey) {
        // @formatter:off
        String tempString = String.format(Locale.US, "%s%s", appSerial, loginKey);
        String exportKey = getMD5String(tempString);
        // @formatter:on

        return exportKey;
    }

    public static String getEncryptedAppSerial(String registerKey) {
        String encryptRegisterKey = getMD5String(registerKey);

        // @formatter:off
        return new StringBuilder()
                .append(registerKey)
                .append(encryptRegisterKey)
                .append("c")
                .append(registerKey.length())
                .toString();
        // @formatter:on
    }

    /**
     * For "AB12" + hash + "c4", the text after the last "c" is "4", so "AB12" comes back; the hex
     * hash may hold a "c" but the decimal suffix cannot. A suffix that does not parse, or a length
     * past the end, throws and gives null.
     */
    public static String getDecryptedAppSerial(String key) {
        try {
            String tmpString =
                    key.substring(
                            key.lastIndexOf("c") + 1); // Its c and should start from letter c
            int length = Integer.valueOf(tmpString);
            return key.substring(0, length);
        } catch (Exception e) {
            C.log(e);
        }

        return null;
    }
}

/*
 * Hashes a string's bytes with MD5 and returns 32 lowercase hex characters, or null if MD5 is
 * unavailable.
 */
package driver.sdklibrary.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5工具类
 */

public class Md5Utils {
    /**
     * 计算字符串的md5
     *
     * @param text 待计算字符串
     * @return String
     */
    public static String md5(String text) {
        String resultString = null;
        try {
            MessageDigest dig = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that encoding.
            byte[] digest = dig.digest(text.getBytes());
            StringBuffer stringbuffer = new StringBuffer();
            for (byte b : digest) {
                // Masking gives 0 to 255, and values under 16 get a leading 0, so 0x0a becomes 0a
                // and every byte yields exactly two characters.
                int value = b & 0xff;
                if (value < 0x10) {
                    stringbuffer.append(0);
                }
                stringbuffer.append(Integer.toHexString(value));
            }
            resultString = stringbuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return resultString;
    }
}

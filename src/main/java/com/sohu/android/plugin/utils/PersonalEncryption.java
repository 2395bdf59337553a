/*
 * Reversibly encodes strings as Base64 text followed by one check digit, which is the CRC32 of the
 * original bytes modulo 10. decode strips and checks that digit, and returns null on a mismatch or
 * any error, so callers treat null as invalid input.
 */
package com.sohu.android.plugin.utils;

import java.util.zip.CRC32;

/**
 * 对一些敏感信息进行简单的编码和解码
 *
 */
public class PersonalEncryption {
    /**
     * 对明文进行编码
     *
     * @param origin 明文
     * @return 密文（base64编码加一位校验码）
     */
    public static String encode(String origin) {
        String result = null;
        if (origin == null) {
            return result;
        }
        try {
            StringBuilder builder;
            // Both methods use the platform default charset, so text round-trips only when encode
            // and decode run with the same one.
            byte[] bytes = origin.getBytes();
            CRC32 crc32 = new CRC32();
            crc32.update(bytes);
            long checkSum = crc32.getValue();
            builder = new StringBuilder(new String(Base64.encode(bytes)));
            // A CRC32 value of 3,141,592,653, for instance, appends the digit 3.
            builder.append(checkSum % 10);
            result = builder.toString();
            builder = null;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * 解密
     * 没有多余的处理, 有结果直接返回, 校验码不对,或者异常直接返回null
     */
    public static String decode(String encryStr) {
        String result = null;
        if (encryStr == null || encryStr.length() <= 1) {
            return result;
        }
        try {
            long checkSum = encryStr.charAt(encryStr.length() - 1);
            // The last character must be a decimal digit; otherwise parseInt throws and the result
            // is null.
            checkSum = Integer.parseInt(encryStr.substring(encryStr.length() - 1));
            encryStr = encryStr.substring(0, encryStr.length() - 1);
            result = new String(Base64.decode(encryStr.getBytes()));
            CRC32 crc32 = new CRC32();
            crc32.update(result.getBytes());
            // The CRC is recomputed over the decoded string's bytes and compared, modulo 10, with
            // the stripped digit.
            if (checkSum != (crc32.getValue() % 10)) {
                result = null;
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}

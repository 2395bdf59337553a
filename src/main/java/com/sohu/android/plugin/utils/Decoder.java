/*
 * Percent-decodes the parts of a URL. Path, fragment, user-info and query decoding all funnel into
 * decodeComponent, which copies plain characters and optionally turns '+' into a space. It hands
 * each run of consecutive %XX escapes to readEncodedBytes, so a multi-byte character is decoded in
 * one piece with the charset fixed at construction. Only user info and query text convert '+'.
 */
package com.sohu.android.plugin.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * URL各部分的解码工具，用于解决Android开发中URL的解析问题。
 * 转码部分使用构造时给定的Charset进行解码。
 */
public class Decoder {

    protected final Charset charset;

    public Decoder(Charset charset) {
        this.charset = charset;
    }

    /**
     * 解码URL中的userInfo段, URL中的'+'号会被转码成" "(空格)
     *
     * @param rawUserInfo userInfo段的原始字符串，如
     *                    "user%20name:pass%20word"
     * @return 解码后的String类型字符串
     */
    public String decodeUserInfo(String rawUserInfo){
        // Null and empty input come back as they are, unlike decodePath, which turns both into an
        // empty string.
        if(null == rawUserInfo || rawUserInfo.isEmpty()){
            return rawUserInfo;
        }
        return decodeComponent(rawUserInfo, true);
    }

    public String decodeFragment(String rawFragment) {
        if (rawFragment != null && !rawFragment.isEmpty()) {
            return decodeComponent(rawFragment, false);
        }
        return rawFragment;
    }

    /**
     * 对于URL中的Parameter查询字串进行解析,
     * 其中URL中的'+'号会被转码成" "(空格),
     * QueryString例子：
     * param1=value1&param2=value2
     *
     * @param rawQuery Query段的原始字符串
     * @return 返回一个UrlParameterMultimap对象，包含所有的Parameter
     */
    public UrlParameterMultimap parseQueryString(String rawQuery) {
        // Null or empty input gives an empty multimap, never null.
        UrlParameterMultimap params = UrlParameterMultimap.newMultimap();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        String[]  paramPairs = rawQuery.split("&");

        for (String paramPair : paramPairs) {
            // Limit 2 splits only at the first '=', so "a=b=c" gives name "a" and value "b=c". A
            // piece with no '=', such as "flag", is added with a null value. An empty piece from
            // "&&" is added with an empty name, while a trailing '&' adds nothing because split
            // drops trailing empty strings.
            String[]  arg         = paramPair.split("=", 2);
            String name = decodeComponent(arg[0], true);
            String valueStr = null;
            if (arg.length == 2) {
                valueStr = decodeComponent(arg[1], true);
            }
            params.add(name, valueStr);
        }

        return params;
    }

    /**
     * 将从给定的URL String中得到一个byte数组，用于Url String转码
     *
     * @param urlComponent url String.
     * @param startPos     请求读取的起始位置.
     * @return 根据给定的urlComponent，返回一个byte数组
     */
    protected byte[] readEncodedBytes(final String urlComponent, int startPos){
        //原始片段长度
        int len = urlComponent.length();
        // The buffer is sized to the whole string, which is always enough because each byte takes
        // three characters. The result is trimmed with copyOfRange.
        byte[] bytes = new byte[len];
        int pos = 0;
        // Each pass advances three characters, one escape. The loop stops at the first character
        // that is not '%' or at a '%' without two characters after it, and returns the bytes read
        // so far.
        for(int i = startPos; i < len; i += 2, i++){
            char ch = urlComponent.charAt(i);
            if(ch == '%' && len >= i + 3){
                String hex = urlComponent.substring(i + 1, i + 3);
                // parseInt with radix 16 accepts hex digits of either case. The cast keeps the low
                // eight bits, so "FF" becomes -1 as a byte.
                byte val = (byte) Integer.parseInt(hex, 16);
                bytes[pos++] = (byte) val;
            }else{
                return Arrays.copyOfRange(bytes, 0, pos);
            }
        }

        return Arrays.copyOfRange(bytes, 0, pos);

    }

    /**
     * 将原始URL路径解码，对于URLEncoded部分使用给定的Charset进行解码。
     *
     * @param rawPath URL原始路径字符串
     * @return 解码后的URL路径字符串
     */
    public String decodePath(String rawPath) {
        //空字符串，直接返回
        if (rawPath == null || rawPath.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        // With returnDelims set to true, each '/' is a token of its own. Repeated and trailing
        // slashes are therefore kept as written, and only the segments between them are decoded,
        // without '+' conversion.
        StringTokenizer st = new StringTokenizer(rawPath, "/", true);
        while (st.hasMoreElements()) {
            String s = st.nextToken();

            if ("/".equals(s)) {
                builder.append(s);
                continue;
            }
            if (!s.isEmpty()) {
                builder.append(decodeComponent(s, false));
            }
        }
        return builder.toString();
    }

    /**
     * 使用给定的编码方式，对URL的某一部分进行解码。
     *
     * @param s             一段URL片段.
     * @param plusToSpace   ：true标识 '+'转码成' '(空格) ,false标识不转码
     * @return The decoded 解码后的URL String字符串
     */
    protected String decodeComponent(String s, boolean plusToSpace) {
        StringBuilder builder = new StringBuilder();
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (c == '+' && plusToSpace) {
                // Decode工程中，URL的"+"号可能表示" "(空格)
                builder.append(' ');
                i += 1;
            } else if(c == '%'){
                // Fewer than two characters follow the '%', so the remainder is copied as is; a
                // trailing "%4" stays "%4". The loop then ends because nothing can follow.
                if(len < i + 3){
                    //长度不足以解析两位，直接复制剩余字符
                    builder.append(s.substring(i, Math.min(s.length(), i + 2)));
                    //跳过剩余部分
                    i += 3;
                }else{
                    //读取连续的转码字节并解码
                    byte[] bytes = readEncodedBytes(s, i);
                    // Charset.decode puts the replacement character in place of malformed bytes
                    // instead of throwing.
                    builder.append(charset.decode(ByteBuffer.wrap(bytes)));
                    // Example with UTF-8: in "a%C3%A9b" the '%' at index 1 yields two bytes,
                    // decoded together as "é". i then moves 6 to index 7, the 'b', because each
                    // byte used exactly three characters.
                    i += 3 * bytes.length;
                }
            }else{
                builder.append(c);
                i += 1;
            }
        }
        return builder.toString();
    }



}

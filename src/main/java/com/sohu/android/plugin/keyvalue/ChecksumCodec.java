/*
 * Encodes a string as Base64 text followed by one decimal digit, the CRC32 of its bytes modulo 10.
 * Decoding strips the digit and decodes the Base64, and it returns null unless the digit matches
 * the recomputed one. Neither direction throws.
 */
package com.sohu.android.plugin.keyvalue;

import java.util.zip.CRC32;

/**
 * 编解码器，将原始key-value内容编码，再返回。解码同理。
 * 
 */
public class ChecksumCodec {
	/**
	 * 将字符串编码，一般用来将原始的值存入存储区。编码中加入了校验码，解码时做校验验证。
	 * 
	 * @param origStr
	 * @return base64( origStr ) + ( crc(origStr) %10 )
	 */
	public static String encode(String origStr) {
		if (null != origStr) {
			try {
				byte[] origBytes = origStr.getBytes();

				CRC32 crc = new CRC32();
				crc.update(origBytes);
				// getValue is an unsigned 32-bit number, so the remainder is 0–9 and appends
				// exactly one character.
				long curCrcNum = crc.getValue() % 10;

				// DEFAULT adds line breaks, so "hi" becomes "aGk=\n" before the digit is added.
				origBytes = android.util.Base64.encode(origStr.getBytes(),
						android.util.Base64.DEFAULT);
				String str = new String(origBytes);

				str += curCrcNum;

				return str;
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * 将编码后的字符串解码成原始字符串。校验失败时返回null。
	 * 
	 * @param codedStr
	 * @return
	 */
	public static String decode(String codedStr) {
		if (null != codedStr) {
			// Needs at least one Base64 character plus the digit.
			if (codedStr.length() > 1) {
				try {
					// Overwritten on the next line; parseInt of a non-digit last character throws,
					// which the catch turns into null.
					long checkSum = codedStr.charAt(codedStr.length() - 1);
					checkSum = Integer.parseInt(codedStr.substring(codedStr
							.length() - 1));

					String base64Str = codedStr.substring(0,
							codedStr.length() - 1);

					byte[] encodedBytes = android.util.Base64.decode(
							base64Str.getBytes(), android.util.Base64.DEFAULT);

					String retStr = new String(encodedBytes);

					CRC32 crc = new CRC32();
					crc.update(retStr.getBytes());
					long curCrcNum = crc.getValue() % 10;

					if (checkSum != curCrcNum) {
						return null;
					}

					return retStr;
				} catch (Exception e) {
					return null;
				}
			}
		}

		return null;
	}
}

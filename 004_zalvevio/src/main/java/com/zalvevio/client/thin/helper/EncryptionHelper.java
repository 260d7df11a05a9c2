/*
 * Turns strings into hex text and back with a reversible block scheme. encode packs each run of
 * four characters into a 64-bit long, XORs it with key1, adds key2 and writes 16 hex digits.
 * decode splits the text into 16-digit slices, parses each one and undoes those steps in reverse
 * order. Output has 16 digits per started four-character block, so a 5-character input gives 32
 * digits.
 */
package com.zalvevio.client.thin.helper;

public class EncryptionHelper {

	private static long key1 = 1218182015774886736L;
	private static long key2 = 748718484256557088L;
	
	
	
	private static long encodeBlock(String str, int start) {
		
		long encodeLong = 0;
		for (int i = 0; i < 4; i++) {
			if (i + start >= str.length())
				break;
			// Each char takes 16 bits with the first char highest; a short final block stops early
			// and leaves its chars in the low bits.
			encodeLong = (0xFFFF & (int)str.charAt(start+i)) | (encodeLong << 16);
		}
		encodeLong = encodeLong ^ key1;
		encodeLong += key2;
		return encodeLong;
	};
	
	private static String decodeBlock(long encoded) {
		long longStr = encoded - key2;
		longStr = longStr ^ key1;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			long ch = (longStr >> 16*(3-i)) & 0xffff;
			// Zero slots are skipped, which is how the empty high slots of a short final block
			// drop out.
			if (ch == 0)
				continue;
			out.append((char)ch);
		}
		return out.toString();
	};
	
	private static long parseHex(String hex) {
		long val = 0;
		// Any non-hex character throws RuntimeException, and digits past the sixteenth are
		// ignored.
		for (int i = 0; i < 16 && i < hex.length(); i++) {
			char ch = hex.charAt(i);
			char l = 0;
			if (ch >= '0' && ch <= '9')
				l = (char)(ch - '0');
			else if (ch >= 'a' && ch <= 'f')
				l = (char)(ch - 'a' + 10);
			else if (ch >= 'A' && ch <= 'F')
				l = (char)(ch - 'A' + 10);
			else throw new RuntimeException("bad hex");
			val = (val << 4) | l;
		}
		return val;
	}
	
	public static String decode(String encoded) {
		if (encoded == null)
			return null;
		char strToDecode[] = encoded.toCharArray();
		StringBuffer out = new StringBuffer();
		
		for (int index = 0; index < encoded.length(); index += 16) {
			String hex = new String(strToDecode, index, Math.min(strToDecode.length - index, 16));
			out.append(decodeBlock(parseHex(hex)));
		}
		return out.toString();
	}
	
	public static String encode(String str) {
		if (str == null)
			return null;
		int len = str.length();
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < len; i+=4) {
			String hex = Long.toHexString(encodeBlock(str, i));
			int hexLength = hex.length();
			// Padding to exactly 16 digits lets decode slice the text at fixed 16-character steps.
			for (int k = 0; k < 16-hexLength; k++)
				hex = "0" + hex;
			ret.append(hex);
		}
		return ret.toString();
	}
}

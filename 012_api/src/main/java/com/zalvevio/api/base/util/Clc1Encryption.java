/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, writing the ciphertext as
 * decimal byte values joined by '-'. Both directions rebuild the key through getKey, and getString
 * and getBytes convert between bytes and that text in opposite directions. Failures are logged and
 * returned as null instead of being thrown.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.slf4j.Logger;

/**
 * DES based encryption of strings, encoded as '-' separated byte values.
 */
public class Clc1Encryption implements Encryptor {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
			Clc1Encryption.class);
	private static final String KEY_STRING = "193-155-248-97-234-56-100-241";

	public String encrypt(String data) {
		try {
			// Uses the platform default charset, matching new String in decrypt, so both sides
			// must run with the same default.
			byte[] bytes = data.getBytes();
			Key key = getKey();
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding always adds at least one byte, so the output is one or more whole
			// 8-byte blocks.
			return getString(cipher.doFinal(bytes));
		} catch (Exception e) {
			LOGGER.error("Error encrypting string", e);
			return null;
		}
	}

	public String decrypt(String encrypted) {
		try{
			Key key = getKey();
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			byte[] input = getBytes(encrypted);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decrypted = cipher.doFinal(input);
			return new String(decrypted);
		}catch(Exception e){
			LOGGER.info("The stack trace below describes an error during decryption of the password in the proxy preference. It is harmless but printed out for the sake of completeness.", e);
			return null;
		}
	}

	private static Key getKey() {
		try {
			byte[] bytes = getBytes(KEY_STRING);
			DESKeySpec desKeySpec = new DESKeySpec(bytes);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DES");
			// If a failure returns null here, cipher.init throws, and encrypt and decrypt then
			// return null.
			return keyFactory.generateSecret(desKeySpec);
		} catch (Exception e) {
			LOGGER.warn("Problem getting secret key", e);
			return null;
		}
	}
	public boolean isEncrypted(String data){
		// A single value such as "42" is rejected because it has no '-'.
		if (data.indexOf('-')==-1) return false;
		StringTokenizer tok = new StringTokenizer(data,"-",false);
		while (tok.hasMoreTokens()){//This makes every single - separated string of one to three digits acceptable;
									//that is slightly too much
			String next = tok.nextToken();
			// StringTokenizer skips repeated separators, so "1--2" still passes.
			if (next.length()>3) return false;
			for (int i=0; i < next.length(); i++){
				if (!Character.isDigit(next.charAt(i))) return false;
			}
		}
		return true;
	}
	private static String getString(byte[] bytes) {
		StringBuffer s = new StringBuffer();
		for (int i=0;i<bytes.length; i++){
			// Masking prints the byte unsigned, so byte -56 becomes "200".
			s.append(0xff & bytes[i]);
			if (i+1<bytes.length) s.append("-");
		}
		return s.toString();
	}
	private static byte[] getBytes(String str) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StringTokenizer strtok = new StringTokenizer(str,"-",false);
		while (strtok.hasMoreTokens()){
			String next = strtok.nextToken();
			// The cast maps 200 back to -56. A non-numeric token throws NumberFormatException,
			// which decrypt's catch turns into null.
			bout.write((byte) Integer.parseInt(next));
		}
		return bout.toByteArray();
	}
}

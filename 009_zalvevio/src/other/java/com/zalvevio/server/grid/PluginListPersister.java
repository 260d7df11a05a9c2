/*
 * Saves a list of plugin descriptors as XML in a results directory and loads it back, using the
 * one file name set by the static initializer. Writing and reading go through private helpers that
 * open the file under that name and close the stream in a finally block. A missing file reaches
 * the caller as FileNotFoundException instead of becoming an empty list.
 */
package com.zalvevio.server.grid;

import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PluginListPersister {

	public static String PERSISTED_FILE_NAME;

	static {
		// The index mod 5 picks the XOR key. Index 4 matches no case and keeps the initial 111,
		// which is also the case-0 key, so positions 0 and 4 use the same key.
		class StringDecoder {
			final String encoded = "";
			String decode() {
				char[] cc = encoded.toCharArray();
				for (int c = 0, ii = cc.length; c<ii; c++) {
					int xor = 111;
					switch(c % 5) {
					case 0: xor = 111; break;
					case 1: xor = 29; break;
					case 2: xor = 35; break;
					case 3: xor = 9; break;
					};
					cc[c] = (char) (cc[c] ^ xor);
				}
				return new String(cc).intern();
			}
		}
		PERSISTED_FILE_NAME = new StringDecoder().decode();
	}

	public static void serializePluginList(List<ThinPluginDescriptor> pluginDescriptors, String resultsDir)
			throws FileNotFoundException, IOException {
		writeToFile(pluginDescriptors, resultsDir, PERSISTED_FILE_NAME);
	}

	/**
	 * The cast is unchecked, so a file that holds some other list type fails only when its
	 * elements are used.
	 */
	public static List<ThinPluginDescriptor> deserializePluginList(String resultsDir) throws FileNotFoundException,
			IOException {
		return (List<ThinPluginDescriptor>) readFromFile(resultsDir, PERSISTED_FILE_NAME);
	}

	private static void writeToFile(Object object, String resultsDir, String fileName) throws FileNotFoundException,
			IOException {
		File persistedFile = new File(resultsDir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(persistedFile);
			XMLEncoder encoder = new XMLEncoder(fos);
			encoder.writeObject(object);
			encoder.close();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Returns the first object in the file. Exceptions from opening or decoding pass to the caller
	 * after the stream is closed.
	 */
	private static Object readFromFile(String resultsDir, String fileName) throws FileNotFoundException, IOException {
		File persistedFile = new File(resultsDir, fileName);
		FileInputStream fis = null;
		Object result = null;
		try {
			fis = new FileInputStream(persistedFile);
			XMLDecoder decoder = new XMLDecoder(fis);
			result = decoder.readObject();
			decoder.close();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return result;
	}
}

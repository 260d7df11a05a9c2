/*
 * Writes process status entries and command outputs as XML files in a results directory and reads
 * them back. Both kinds go through one writeToFile helper, each under its own file name; the first
 * static initializer sets these names in public static fields. The two readers handle errors
 * differently: status reading turns any failure into an empty list, while output reading turns
 * only a missing file into an empty list and lets other errors propagate. Both readers give the
 * decoder a listener that ignores the exceptions it reports.
 */
package com.zalvevio.server.grid;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JobResultPersister {

	public static String PERSISTED_FILE_NAME_STAT;
	public static String PERSISTED_FILE_NAME_OUT;

	static {
		// Each character is XORed with a key chosen by its index mod 5: index 0 uses 1, index 1
		// uses 39, index 2 uses 106 and index 3 uses 20. Index 4 matches no case and keeps the
		// default 91.
		class StringsDecoder {
			final String[] strings = {
				"",
				""
			};
			String[] decode() {
				for (int i = 0; i<strings.length; i++) {
					char[] cc = strings[i].toCharArray();
					for (int c = 0, ii = cc.length; c<ii; c++) {
						int xor = 91;
						switch(c % 5) {
						case 0: xor = 1; break;
						case 1: xor = 39; break;
						case 2: xor = 106; break;
						case 3: xor = 20; break;
						};
						cc[c] = (char) (cc[c] ^ xor);
					}
					strings[i] = new String(cc).intern();
				}
				return strings;
			}
		}
		String[] strings = new StringsDecoder().decode();
		PERSISTED_FILE_NAME_STAT = strings[0];
		PERSISTED_FILE_NAME_OUT = strings[1];
	
	}

	/**
	 * Passed to every XMLDecoder in this class. Because its body is empty, exceptions the decoder
	 * reports through it are ignored.
	 */
	private static ExceptionListener exceptionListener;
	static {
		exceptionListener = new ExceptionListener() {
			@Override
			public void exceptionThrown(Exception e) {
			}
		};
	}

	/**
	 * Replaces any earlier status file in resultsDir.
	 */
	public static void serializeProcessStatus(List<ClcProcessReflection> processkillMap, String resultsDir)
			throws FileNotFoundException, IOException {
		writeToFile(processkillMap, resultsDir, PERSISTED_FILE_NAME_STAT);
	}

	public static void serializeProcessOutput(List<ServerCommandOutput> processResults, String resultsDir)
			throws IOException {
		writeToFile(processResults, resultsDir, PERSISTED_FILE_NAME_OUT);
	}

	/**
	 * The catch covers opening the file, decoding and the cast. An absent or unreadable file
	 * therefore yields the empty list built beforehand.
	 */
	public static List<ClcProcessReflection> deserializeProcessStatus(String resultsDir) throws IOException {
		File persistedFile = new File(resultsDir, PERSISTED_FILE_NAME_STAT);
		FileInputStream fis = null;
		List<ClcProcessReflection> result = new ArrayList<ClcProcessReflection>();
		try {
			fis = new FileInputStream(persistedFile);
			XMLDecoder decoder = new XMLDecoder(fis);
			decoder.setExceptionListener(exceptionListener);
			result = (List<ClcProcessReflection>) decoder.readObject();
		} catch (Exception e) {
			// a missing or unreadable file yields an empty list
		} finally {
			// A failure to close is only printed, so it never replaces the result being returned.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Unlike deserializeProcessStatus, this method catches only FileNotFoundException. Any other
	 * exception from decoding leaves the method.
	 */
	public static List<ServerCommandOutput> deserializeProcessOutput(String resultsDir) throws IOException {
		File persistedFile = new File(resultsDir, PERSISTED_FILE_NAME_OUT);
		FileInputStream fis = null;
		List<ServerCommandOutput> result = new ArrayList<ServerCommandOutput>();
		try {
			fis = new FileInputStream(persistedFile);
			XMLDecoder decoder = new XMLDecoder(fis);
			decoder.setExceptionListener(exceptionListener);
			result = (List<ServerCommandOutput>) decoder.readObject();
			// The stream may be closed here and again in the finally block; a second close of a
			// FileInputStream has no effect.
			fis.close();
		} catch (FileNotFoundException e) {
			// a missing file yields an empty list
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Shared by both serialize methods, and the target file is replaced on each call. The finally
	 * block closes the stream even when opening the encoder or writing throws.
	 */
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
}

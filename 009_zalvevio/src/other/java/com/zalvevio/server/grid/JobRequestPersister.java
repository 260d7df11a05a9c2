/*
 * Saves a list of command execution requests as XML in a process folder and reads them back,
 * passing usernames and passwords through EncryptionUtils on the way out and on the way back.
 * serializeAndPersistRequest encrypts and then writes; deserializeRequest reads and then decrypts,
 * so the two methods must be used as a pair for credentials to round-trip. The file name and two
 * log prefixes are static values built by the static initializers before any method runs.
 * deletePersistedRequestIn removes the same file.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.clc.util.EncryptionUtils;
import com.zalvevio.server.model.command.request.BareCommandExecutionRequest;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JobRequestPersister {

	private static final String[] messages;
	static {
		// Applies a repeating five-position XOR key to every character of each entry, replacing
		// the entries in place and interning the results. For example, index 7 gives 7 % 5 = 2, so
		// the key is 61; index 9 gives 4, which no case matches, so the default 64 applies.
		class MessageDecoder {
			final String[] messages = {
				"",
				""
			};
			String[] decode() {
				for (int i = 0; i<messages.length; i++) {
					char[] cc = messages[i].toCharArray();
					for (int c = 0, ii = cc.length; c<ii; c++) {
						int xor = 64;
						switch(c % 5) {
						case 0: xor = 84; break;
						case 1: xor = 92; break;
						case 2: xor = 61; break;
						case 3: xor = 22; break;
						};
						cc[c] = (char) (cc[c] ^ xor);
					}
					messages[i] = new String(cc).intern();
				}
				return messages;
			}
		}
		messages = new MessageDecoder().decode();
	}
	/**
	 * Set by the second static initializer. Writing, reading and deleting all use this one name,
	 * so they all address the same file in a folder.
	 */
	private static String requestFileName;
	
	/**
	 * Creates the file or overwrites it. Closing the encoder writes out its buffered XML; without
	 * that step the file would be left incomplete.
	 */
	public static void serializeAndPersistRequest(List<BareCommandExecutionRequest> requests, String processFilesFolderLocation) throws IOException {
		// Only the encrypted copies are written. The request objects in the caller's list are not
		// modified.
		List<BareCommandExecutionRequest> encrypted = encryptRequests(requests);
		File file = new File(processFilesFolderLocation, requestFileName);
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder encoder = new XMLEncoder(fos);
		encoder.writeObject(encrypted);
		encoder.close();
		fos.close();
	}
	
	/**
	 * A missing file is not an error here. It is logged, and the still-empty list goes through
	 * decryption, so the method returns an empty list.
	 */
	public static List<BareCommandExecutionRequest> deserializeRequest(String processFilesFolderLocation) throws IOException {
		List<BareCommandExecutionRequest> requests = new ArrayList<BareCommandExecutionRequest>();
		File file = new File(processFilesFolderLocation, requestFileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			XMLDecoder decoder = new XMLDecoder(fis);
			requests = (List<BareCommandExecutionRequest>)decoder.readObject();
			fis.close();
			System.out.println(messages[0] + file.getPath());
		} catch (FileNotFoundException e) {
			System.out.println(messages[1] + file.getPath());
		}
		// Decryption runs on both paths: after a successful read and after a missing file.
		return decryptRequests(requests);
	}
	
	/**
	 * Builds new request objects that carry the encrypted username and password, and copies the
	 * command request and origin version unchanged. The password char array becomes a String for
	 * encryption and then turns back into chars.
	 */
	private static List<BareCommandExecutionRequest> encryptRequests(List<BareCommandExecutionRequest> requests) {
		List<BareCommandExecutionRequest> encryptedRequests = new ArrayList<BareCommandExecutionRequest>();
		for (BareCommandExecutionRequest req:requests) {
			String username = EncryptionUtils.encrypt(req.getUsername());
			String passwordString = EncryptionUtils.encrypt(new String(req.getPassword()));
			BareCommandExecutionRequest encryptedReq = new BareCommandExecutionRequest(username,
					passwordString.toCharArray(), req.getCommandExecutionRequest(),
					req.getRequestOriginServerFacadeVersion());
			encryptedRequests.add(encryptedReq);
		}
		return encryptedRequests;
	}
	
	/**
	 * Mirrors encryptRequests: the username and password go through EncryptionUtils.decrypt, and
	 * the other two fields are reused as they are.
	 */
	private static List<BareCommandExecutionRequest> decryptRequests(List<BareCommandExecutionRequest> requests) {
		List<BareCommandExecutionRequest> encryptedRequests = new ArrayList<BareCommandExecutionRequest>();
		for (BareCommandExecutionRequest req:requests) {
			String username = EncryptionUtils.decrypt(req.getUsername());
			String passwordString = EncryptionUtils.decrypt(new String(req.getPassword()));
			BareCommandExecutionRequest encryptedReq = new BareCommandExecutionRequest(username,
					passwordString.toCharArray(), req.getCommandExecutionRequest(),
					req.getRequestOriginServerFacadeVersion());
			encryptedRequests.add(encryptedReq);
		}
		return encryptedRequests;
	}
	
	/**
	 * Does nothing when the file is not present.
	 */
	public static void deletePersistedRequestIn(File destFolder) throws IOException {
		File file = new File(destFolder, requestFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	static {
		// Uses the same five-position XOR keys as MessageDecoder, applied to a single string.
		class StringDecoder {
			final String encoded = "";
			String decode() {
				char[] cc = encoded.toCharArray();
				for (int c = 0, ii = cc.length; c<ii; c++) {
					int xor = 64;
					switch(c % 5) {
					case 0: xor = 84; break;
					case 1: xor = 92; break;
					case 2: xor = 61; break;
					case 3: xor = 22; break;
					};
					cc[c] = (char) (cc[c] ^ xor);
				}
				return new String(cc).intern();
			}
		}
		requestFileName = new StringDecoder().decode();
	}
	
}

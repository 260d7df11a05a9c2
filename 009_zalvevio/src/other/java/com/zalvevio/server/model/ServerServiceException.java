package com.zalvevio.server.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A checked exception that GWT RPC can serialize, with an optional message and cause. The
 * constructors that take a Throwable unwrap one level: if that throwable has a cause, the cause is
 * stored instead of it. The five public error texts are set once by decode0 in the static
 * initializer.
 */
public class ServerServiceException extends Exception implements IsSerializable {

	private static final long serialVersionUID = -6167476094885835966L;
	public static String ERROR_NO_SUITABLE_IMPORT_FROM_FILE_FORMAT ;
	public static String ERROR_IMPORT_PLUGIN_DOES_NOT_EXIST ;
	public static String ERROR_OBJECT_TO_EXPORT_NOT_SUPPORTED ;
	public static String ERROR_EXPORT_FAILED ;
	public static String ERROR_FETCH_OBJECT_FAILED;
	public ServerServiceException(){
		super();
	}
	public ServerServiceException(String e) {
		super(e);
	}

	public ServerServiceException(Throwable e) {
		// Wrapping a RuntimeException whose cause is an IOException stores the IOException; deeper
		// causes are not followed, and passing null throws NullPointerException.
		super (e.getCause()==null?e:e.getCause());
	}
	
	public ServerServiceException(Throwable e, String message) {
		super (message, e.getCause()==null?e:e.getCause());
	}

	public static boolean initialized = false;

	static {
		ERROR_NO_SUITABLE_IMPORT_FROM_FILE_FORMAT = decode0("");
		ERROR_IMPORT_PLUGIN_DOES_NOT_EXIST = decode0("");
		ERROR_OBJECT_TO_EXPORT_NOT_SUPPORTED = decode0("");
		ERROR_EXPORT_FAILED = decode0("");
		ERROR_FETCH_OBJECT_FAILED = decode0("");
	}

	// XOR-decodes a string with a repeating five-value key
	private static String decode0(final String input) {
		char[] chars = input.toCharArray();
		for (int charIndex = 0; charIndex < chars.length; charIndex++) {
			// Each character is XORed with the key entry for its index modulo 5, so the key
			// pattern repeats every five characters.
			switch (charIndex % 5) {
			case 0:
				chars[charIndex] = (char) (chars[charIndex] ^ 100);
				break;
			case 1:
				chars[charIndex] = (char) (chars[charIndex] ^ 22);
				break;
			case 2:
				chars[charIndex] = (char) (chars[charIndex] ^ 39);
				break;
			case 3:
				chars[charIndex] = (char) (chars[charIndex] ^ 78);
				break;
			default:
				chars[charIndex] = (char) (chars[charIndex] ^ 104);
			}
		}
		return new String(chars).intern();
	}
	
}

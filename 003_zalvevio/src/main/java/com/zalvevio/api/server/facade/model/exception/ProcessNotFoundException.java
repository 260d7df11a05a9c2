/*
 * Checked exception type derived from ServerException that adds no state of its own: three
 * constructors forward a message, a cause or nothing to the parent, and a public string constant
 * is built once during class initialization through decode.
 */
package com.zalvevio.api.server.facade.model.exception;

public class ProcessNotFoundException extends ServerException {

	private static final long serialVersionUID = 6548949024700648819L;

	public static final String SERVER_SIDE_PENDANT = decode("");

	public ProcessNotFoundException(String message) {
		super(message);
	}

	public ProcessNotFoundException(Throwable cause) {
		super(cause);
	}
	
	public ProcessNotFoundException(){
		super();
	}

	/** Reverses the XOR obfuscation applied to stored string constants. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters by position: index 7 gives 7 % 5 = 2, so that
			// character is XORed with 81, and XORing again with the same key restores it.
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 48;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() returns the pooled canonical instance, so equal results share one String
		// object.
		return new String(chars).intern();
	}
	
}

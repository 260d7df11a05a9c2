/*
 * Exception type extending NotAuthorizedException that adds no state: its three constructors
 * forward a message, a cause or nothing to the parent. A public string constant is computed once
 * at class initialization by a private decode that XORs each character with a key repeating every
 * five positions.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;

public class SessionInvalidatedByAdminException extends NotAuthorizedException {

	public SessionInvalidatedByAdminException(String string) {
		super(string);
	}
	
	public SessionInvalidatedByAdminException(Throwable arg0){
		super(arg0);
	}
	
	public SessionInvalidatedByAdminException(){
		super();
	}

	private static final long serialVersionUID = -6593677820947514327L;
		
	public static final String SERVER_SIDE_PENDANT = decode("");

	/** Reverses the XOR obfuscation applied to stored string constants. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// For example index 4 takes the default branch and uses 49, and index 5 starts the
			// cycle again at 54.
			switch (i % 5) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 81;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 92;
				break;
			default:
				key = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

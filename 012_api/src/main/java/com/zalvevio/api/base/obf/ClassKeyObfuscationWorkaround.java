package com.zalvevio.api.base.obf;

public class ClassKeyObfuscationWorkaround {
	/**
	 * 
	 * @param in the product classkey to fix
	 * @return a fixed class key
	 */
	public static String replace(String in) {
		// Every underscore becomes a dot and all other characters are kept. Null input throws
		// NullPointerException.
		return in.replace("_", "."); 
	}
}

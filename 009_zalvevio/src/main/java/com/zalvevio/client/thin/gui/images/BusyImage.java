/*
 * Image that switches between a ready and a busy picture served from the module base URL.
 */
package com.zalvevio.client.thin.gui.images;

import com.google.gwt.core.client.GWT;

public class BusyImage extends EnablealbleImage {
	public static String IMG_URL_BUSY = GWT.getModuleBaseURL() + decode("");
	public static String IMG_URL_READY = GWT.getModuleBaseURL() + decode("");

	// Reverses the XOR obfuscation applied to string constants
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with one of five keys picked by i % 5; for example, index 6 uses
		// key 85.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 96;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 116;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public BusyImage() {
		// READY is passed as the enabled URL and BUSY as the disabled one, so setEnabled(false)
		// shows the busy image.
		super(IMG_URL_READY, IMG_URL_BUSY);
		setEnabled(true);
	}

}

/*
 * Image showing one of two URLs under the module base URL, chosen by a checked flag.
 */
package com.zalvevio.client.thin.gui.images;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Image;

public class CheckImage extends Image {
	/**
	 * Instance initializers read the static imageUrls, which is set when the class is initialized,
	 * before any instance exists. Index 0 is the checked URL and index 1 the unchecked one.
	 */
	String checkedUrl = GWT.getModuleBaseURL() + imageUrls[0];
	String uncheckedUrl = GWT.getModuleBaseURL() + imageUrls[1];
	private static final String [] imageUrls = new String [] {
		decode(""),
		decode("")
	};

	// Reverses the XOR obfuscation applied to string constants
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with a key chosen by i % 5; for example, index 2 uses 75.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 23;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public CheckImage(boolean isChecked) {
		super();
		
		// super() sets no URL, so this call gives the image its first picture.
		setChecked(isChecked);
	}


	public void setChecked(boolean isChecked) {
		if (isChecked) {
			setUrl(checkedUrl);
		} else {
			setUrl(uncheckedUrl);
		}
	}
	
}

/*
 * Hands out CSS style names in a fixed round-robin order, one per call, with the position kept
 * separately for each instance.
 */
package com.zalvevio.client.thin.gui;

public class CssColours{
	private static final String[] STRINGS;

	// Decodes the XOR-obfuscated string table.
	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 41;
						break;
					case 1:
						key = 96;
						break;
					case 2:
						key = 98;
						break;
					case 3:
						key = 117;
						break;
					default:
						key = 5;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			STRINGS[index] = new String(chars).intern();
		}
	}

	private int colorIndex = 0;
	private String[] colorCssStyleNames = new String[] {STRINGS[2],
			STRINGS[6],
			STRINGS[1],
			STRINGS[7],

			STRINGS[3],
			STRINGS[0],
			STRINGS[4],
			STRINGS[10],
			STRINGS[5],
			STRINGS[9],
			STRINGS[8]};
	public String getNextCssStyle() {
		// The index wraps only once it has passed the last slot: with eleven names, the twelfth
		// call finds colorIndex 11 > 10, resets it to 0 and returns the first name again.
		if(colorIndex>colorCssStyleNames.length-1){
			colorIndex =0;
		}
		String returnValue = colorCssStyleNames[colorIndex];
		colorIndex++;
		return returnValue;
	}
}

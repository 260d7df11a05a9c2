/*
 * A concrete sub-element for the terminal base pair of a stem, whose description and icon file
 * name are fixed entries from its own static string table.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

public final class TerminalStemSubRnaStructureElement extends SubRnaStructureElement {

	private static final String[] STRINGS;
	static {
		String[] strings = new String[2];
		strings[0] = decode("");
		strings[1] = decode("");
		STRINGS = strings;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * STRINGS is filled in the static initializer before any constructor runs, so both entries are
	 * set when they are passed to the superclass.
	 */
	public TerminalStemSubRnaStructureElement(BasePairRnaStructureElement basePair) {
		super(basePair, STRINGS[0], STRINGS[1]);
	}
}

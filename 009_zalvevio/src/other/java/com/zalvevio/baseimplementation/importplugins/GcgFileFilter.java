/*
 * Accepts a file in either of two ways. The first is the ClcFileFilter base, which is built with a
 * one-string array and one further string from the table. The second applies while
 * SwissProtFileFilter.flag is clear: FileFormatSniffer guesses the file to be gcg.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GcgFileFilter extends ClcFileFilter {
	public GcgFileFilter() {
		super(new String[] { encodedStrings[1] }, encodedStrings[0]);
	}

	@Override
	public boolean accept(File f) {
		// Unlike the fasta filter, this one sniffs the content before the base check and on every
		// call, even when the flag leaves the result unused.
		ImportExportFileFormat type = FileFormatSniffer.guessFileFormat(f);
		boolean b = super.accept(f);
		if (!SwissProtFileFilter.flag) {
			b = b
					|| (type == ImportExportFileFormat.gcg);
		}
		return b;
	}

	// XOR-decodes a stored string with a five-value repeating key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 84;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 76;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] encodedStrings = { decode(""), decode("") };
}

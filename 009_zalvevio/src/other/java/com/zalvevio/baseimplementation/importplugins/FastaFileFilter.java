/*
 * Accepts a file in either of two ways. The first is the ClcFileFilter base, which is built with a
 * three-string array and one further string from the table. The second applies while
 * SwissProtFileFilter.flag is clear: FileFormatSniffer guesses the file's content as fasta.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class FastaFileFilter extends ClcFileFilter {
	public FastaFileFilter() {
		super(new String[] { encodedStrings[3], encodedStrings[0], encodedStrings[1] },
				encodedStrings[2]);
	}

	@Override
	public boolean accept(File f) {
		// The base check runs first, and the short-circuiting || means the content is only sniffed
		// when the base check has already said no.
		boolean b = super.accept(f);
		if (!SwissProtFileFilter.flag) {
			b = b
					|| (FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.fasta);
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
					key = 83;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 115;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] encodedStrings = { decode(""), decode(""), decode(""), decode("") };
}

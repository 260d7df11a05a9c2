/*
 * Tokenizes a PHYLIP distance matrix. A leading count sizes a square matrix and a name array.
 * Words on each line then form that row's name and numbers fill its columns, wrapping back to the
 * first row when rows continue in further blocks.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.phylip;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.text.ParseException;

/**
 * Reads distance matrix files in Phylip format.
 */

class PhylipDistParser
{
	public static PhylipDist parse(Reader reader) throws Exception {
		Matrix matrix = null;
		String[] names = null;

		int numberOfSeqs = -1;
		StreamTokenizer st = new StreamTokenizer(reader);
		st.parseNumbers();
		st.eolIsSignificant(true);
		int token = st.nextToken();
		if (token == StreamTokenizer.TT_NUMBER) {
			numberOfSeqs = (int) Math.round(st.nval);
			matrix = new SimpleMatrix(numberOfSeqs, numberOfSeqs);
			names = new String[numberOfSeqs];

			st.nextToken();
			st.wordChars('!', '~');

			int row = 0, col = 0, wrapCol = 0;
			// nameFound joins further words on a line into the row name with spaces; newline turns
			// repeated line ends, such as blank lines, into no-ops.
			boolean newline = true,nameFound = false;

			token = st.nextToken();

			while (token != StreamTokenizer.TT_EOF) {
				switch (token) {
					case StreamTokenizer.TT_WORD:
						if (nameFound) {
							names[row] = names[row] + " " + st.sval;
						} else {
							names[row] = st.sval;
							nameFound = true;
						}
						newline = false;
						break;
					case StreamTokenizer.TT_NUMBER:
						matrix.setEntry(row, col++, st.nval);
						newline = false;
						break;
					case StreamTokenizer.TT_EOL:
						if (! newline) {
							// After the last row, the next block restarts at row 0 at the column
							// where rows stopped: with 3 sequences and 2 values per line, the
							// second block fills columns 2 onward.
							if (row == numberOfSeqs-1) {
								row = 0;
								wrapCol = col;
							} else {
								row++;
								col = wrapCol;
							}
							nameFound = false;
							newline = true;
						}
				} // end switch
				token = st.nextToken();
			}
		} else {
			throw new ParseException("Malformed Phylip", st.lineno());
		}
		return new PhylipDist(names, matrix);
	}
}

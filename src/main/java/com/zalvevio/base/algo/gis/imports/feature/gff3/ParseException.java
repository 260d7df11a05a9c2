package com.zalvevio.base.algo.gis.imports.feature.gff3;

/**
 * A line of a GFF3 file that cannot be imported, which stops the import.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int lineNumber;
	private final String line;

	/**
	 * @param problem what is wrong with the line, such as "has no type"
	 * @param lineNumber the number of the line in the file
	 * @param line the line
	 */
	public ParseException(String problem, int lineNumber, String line) {
		super("Line " + lineNumber + " " + problem + ": " + line);
		this.lineNumber = lineNumber;
		this.line = line;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getLine() {
		return line;
	}
}

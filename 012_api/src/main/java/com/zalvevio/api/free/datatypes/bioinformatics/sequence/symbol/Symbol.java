/*
 * Holds a fixed single-character symbol with a short and a long name, read through getters and
 * joined into one line by toString.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

public class Symbol {
	
	protected final char charName;
	protected final String shortName;
	protected final String longName;
	
	public Symbol(char charName, String shortName, String longName) {
		this.charName = charName;
		this.shortName = shortName;
		this.longName = longName;
	}
	
	public char getCharName() {
		return charName;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getLongName() {
		return longName;
	}
	
	/**
	 * Joins the three fields with single spaces, so 'x', "ab", "abc" gives "x ab abc"; a null name
	 * shows as "null".
	 */
	public String toString() {
		String res = "";
		res += this.charName;
		res += " " + this.shortName;
		res += " " + this.longName;
		return res;
	}
}

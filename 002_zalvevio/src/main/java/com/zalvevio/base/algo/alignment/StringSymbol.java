/*
 * A Symbol2 backed by a string. concat appends the other symbol's toString text, and ordering and
 * equality follow the text.
 */
package com.zalvevio.base.algo.alignment;

public class StringSymbol implements Symbol2{
	private String text;
	public StringSymbol(String iText){
		text=iText;
	}

	public Symbol2 concat(Symbol2 iOther){
		return new StringSymbol(text+iOther);
	}
	
	public int compareTo(Symbol2 iOther){
		// The other symbol must be a StringSymbol, or the cast throws.
		StringSymbol aOther=(StringSymbol)iOther;
		return text.compareTo(aOther.text);
	}

	public int hashCode() {
		return text.hashCode();
	}
	public boolean equals(Object iOther) {
		if(iOther==null) return false;
		StringSymbol aOther=(StringSymbol)iOther;
		return text.equals(aOther.text);
	}

	public String toString() {
		return text;
	}
}

/*
 * Presents a plain char array through the CharArrayWrapper interface, holding the array by
 * reference.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

public class SimpleCharArrayWrapper implements CharArrayWrapper {
	private char [] data;
	
	public SimpleCharArrayWrapper(char [] data) {
		this.data = data;
	}
	
	public int getLength() {
		return data.length;
	}
	
	public char getCharAt(int pos) {
		return data[pos];
	}
	
	public void copyContent(char [] targetArea, int targetOffset, int sourceOffset, int length) {
		// Copying the array onto itself at the same offset would change nothing, so it is skipped.
		if((targetArea == data) && (targetOffset == sourceOffset)) { return; }
		System.arraycopy(data, sourceOffset, targetArea, targetOffset, length);
	}

	/**
	 * Every position counts as identical only when the target is this very array; any other target
	 * gets 0.
	 */
	public int getStartingIdentity(char [] targetArea) { return (targetArea == data) ? data.length : 0; }
	
	public int getEndingIdentity(char [] targetArea) { return (targetArea == data) ? data.length : 0; }
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<data.length; ++i) {
			if(sb.length() > 0) { sb.append(","); }
			sb.append((int)(data[i]));
		}
		return "{"+sb+"}";
	}
}

/*
 * Views another wrapper as if one position held a different char, leaving the wrapped data as it
 * is.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

public class SingleDifferenceCharArrayWrapper implements CharArrayWrapper {
	private CharArrayWrapper data;
	private int differencePosition;
	private char value;
	
	public SingleDifferenceCharArrayWrapper(CharArrayWrapper data, int differencePosition, char value) {
		this.data = data;
		this.differencePosition = differencePosition;
		this.value = value;
	}
	
	public int getLength() {
		return data.getLength();
	}
	
	public char getCharAt(int pos) {
		return (pos == differencePosition) ? value : data.getCharAt(pos);
	}
	
	public void copyContent(char [] targetArea, int targetOffset, int sourceOffset, int length) {
		data.copyContent(targetArea, targetOffset, sourceOffset, length);
		// The inner copy runs first, then the one changed char is written over it if it falls in
		// the copied range: sourceOffset 2, length 5 and differencePosition 4 write
		// targetArea[targetOffset+2].
		if( (sourceOffset <= differencePosition) && (differencePosition < sourceOffset+length) ) {
			targetArea[targetOffset+differencePosition-sourceOffset] = value;
		}
	}

	/**
	 * The run of untouched leading chars ends at differencePosition, and the trailing run starts
	 * just after it.
	 */
	public int getStartingIdentity(char [] targetArea) { return Math.min(data.getStartingIdentity(targetArea), differencePosition); }
	
	public int getEndingIdentity(char [] targetArea) { return Math.min(data.getEndingIdentity(targetArea), getLength()-differencePosition-1); }
	
	public String toString() {
		return "("+data+"->"+(int)(value)+"["+differencePosition+"])";
	}
}

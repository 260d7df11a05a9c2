/*
 * Merges runs of chars that each pack two 8-bit counters, a low byte and a high byte, so that
 * joining two runs keeps every field within 0..255. joinArrays settles the chars where the runs
 * meet through getOverlap, then normalises the head of the second run with fixData and returns a
 * compound view of both. Every change is layered as SingleDifference or Sub wrappers, so the input
 * wrappers are only read.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

final class PackedArrayTools {
	public static final char LOW_MASK  = (char)0xff;
	public static final char HIGH_MASK = (char)0xff00;
	public static final char FIELD_MAX = (char)0xff;
	
	private PackedArrayTools() { }
	
	/** Returns an array of length 2 or 1
	*/
	private static char[] getOverlap(char a, char b) {
		if((a&HIGH_MASK) == 0) {
			int s = (a&FIELD_MAX) + (b&FIELD_MAX);
			if(s<=255) {
				char [] result = new char[1];
				result[0] = (char)(s + (b&HIGH_MASK));
				return result;
			}
			else {
				s -= 255;
				char [] result = new char[1+1];
				result[0] = (char)(FIELD_MAX);
				result[1] = (char)(s + (b&HIGH_MASK));
				return result; 
			}
		}
		else if((b&FIELD_MAX) == 0) {
			int s = (a>>8) + (b>>8);
			if(s<=255) {
				char [] result = new char[1];
				result[0] = (char)((a&FIELD_MAX)+(s<<8));
				return result;
			}
			else {
				s -= 255;
				char [] result = new char[1+1];
				result[0] = (char)((a&FIELD_MAX)+HIGH_MASK);
				result[1] = (char)(s<<8);
				return result; 
			}
		}
		else {
			char [] result = new char[1+1];
			result[0] = a;
			result[1] = b;
			return result;
		}
	}


	public static CharArrayWrapper joinArrays(CharArrayWrapper a, CharArrayWrapper b) {
		int lena = a.getLength();
		int lenb = b.getLength();
		if(lena == 0) { return fixData(b); }
		if(lenb == 0) { return a; }

		char a0 = (lena>0) ? a.getCharAt(lena-1) : 0;
		char b0 = (lenb>0) ? b.getCharAt(0) : 0;
		char [] overlap = getOverlap(a0, b0);

		// Two chars: the last of a and the first of b are replaced only where they differ from the
		// merged values.
		if(overlap.length == 2) {
			if(a.getCharAt(lena-1) != overlap[0]) {
				a = new SingleDifferenceCharArrayWrapper(a, lena-1, overlap[0]); }
			if(b.getCharAt(0) != overlap[1]) {
				b = new SingleDifferenceCharArrayWrapper(b, 0, overlap[1]); }
		}
		else if(overlap.length == 1) {
			if(lenb > 0) {
				if(b.getCharAt(0) != overlap[0]) {
				b = new SingleDifferenceCharArrayWrapper(b, 0, overlap[0]); }
				if(lena > 0) {
					a = new SubCharArrayWrapper(a, 0, lena-1); }
			}
			else {
				if(a.getCharAt(lena-1) != overlap[0]) {
				a = new SingleDifferenceCharArrayWrapper(a, lena-1, overlap[0]); }
			}
		}
		// Only b is normalised; a keeps its own layout.
		b = fixData(b);
		return new CompoundCharArrayWrapper(a, b);
	}
	
	private static CharArrayWrapper fixData(CharArrayWrapper a1) {
		int lena = a1.getLength();
		//	Fold the low byte of the first element into the first element that has a high byte
		int i0 = 0;
		// Stops at the first char with a high byte, or at the last char, so i0 stays below lena.
		for(i0 = 0; (i0 < (lena-1)) && ((a1.getCharAt(i0)&0xff00) == 0) ; ++i0);
		if(i0>0) {
			int i1 = 0;
			int s  = (a1.getCharAt(i0)&FIELD_MAX) + ((a1.getCharAt(i1)&FIELD_MAX));
			// On overflow element 0 keeps 255 and element i0 takes the rest: low bytes 100 and 200
			// give s=300 and a low byte of 45 at i0. If element 0 is already 255, nothing changes.
			if(s>255) {
				if((a1.getCharAt(i1)&FIELD_MAX)<255) {
					char v = (char)(((char)( ((a1.getCharAt(i1)&FIELD_MAX)) - (char)(255-((a1.getCharAt(i0)&FIELD_MAX))) )) + (a1.getCharAt(i0)&0xff00) );
					a1 = new SingleDifferenceCharArrayWrapper(a1, i0, v);
					a1 = new SingleDifferenceCharArrayWrapper(a1, i1, (char)(FIELD_MAX));
				}
			}
			else {
				// The sum fits, so it all goes into element i0 and element 0 is cut off by viewing
				// from index 1 to lena.
				char v = (char)(((char)( s )) + (a1.getCharAt(i0)&0xff00) );
				a1 = new SingleDifferenceCharArrayWrapper(a1, i0, v);
				a1 = new SubCharArrayWrapper(a1, i1+1, lena);
			}
			
		}
		lena = a1.getLength();
		//	Fold the high byte of the first element into the element before the next non-empty low byte
		for(i0 = 0; (i0 < (lena-1)) && ((a1.getCharAt(i0+1)&0xff)==0) ; ++i0);
		if(i0>0) {
			int i1 = 0;
			int s  = ((a1.getCharAt(i0)>>8)) + ((a1.getCharAt(i1)>>8));
			if(s>255) {
				if((a1.getCharAt(i1)>>8) < 255) {
					// On overflow element i0 keeps only the excess high byte and element 0's high
					// byte becomes 255.
					a1 = new SingleDifferenceCharArrayWrapper(a1, i0, (char)(((s-255)<<8)));
					char v = (char)((a1.getCharAt(i1)&FIELD_MAX)+HIGH_MASK);
					a1 = new SingleDifferenceCharArrayWrapper(a1, i1, (char)(v));
				}
			}
			else {
				// Element i0 takes the whole high sum, element 0's low byte moves into element 1
				// (whose low byte is empty), and element 0 is cut off.
				a1 = new SingleDifferenceCharArrayWrapper(a1, i0, (char)(((s<<8))));
				char v = (char)((a1.getCharAt(i1)&FIELD_MAX)+(a1.getCharAt(i1+1)&0xff00));
				a1 = new SingleDifferenceCharArrayWrapper(a1, i1+1, (char)(v));
				a1 = new SubCharArrayWrapper(a1, i1+1, lena);
			}
		}
		return a1;
	}
}

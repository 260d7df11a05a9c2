/*
 * Holds one row of symbol codes for a region and answers questions about its gaps (-1) and
 * unobserved symbols (-3). The slicing constructor pads past the source end with -3, contains
 * treats the other row's -3 entries as wildcards, and equality and hashing compare the array
 * contents.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import java.util.Arrays;

/**
 * Specifies which symbols a given region contains.
 * A symbol of -1 marks a gap and -3 marks an unknown (unobserved) symbol.
 */
public class RegionSymbols {
	
	private byte[] symbols;
	
	public RegionSymbols(byte[] symbols) {
		this.symbols = symbols;
	}
	
	/**
	 * Extracts the specified region.
	 * Pads with unknown symbols if the len is too small.
	 */
	public RegionSymbols(RegionSymbols symbols, int start, int end) {
		// Arrays.copyOfRange fills slots past the source length with zeros, and the loop
		// overwrites them with -3; cutting a length-4 source from 2 to 6 yields two copied symbols
		// followed by two unknowns.
		this(Arrays.copyOfRange(symbols.symbols, start, end));
		for (int i = symbols.getSymbols().length; i < end; i++) {
			this.symbols[i-start] = -3;
		}
	}
	
	public byte[] getSymbols() {
		return symbols;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('<');
		for (int i = 0; i < symbols.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			if (symbols[i] == -3) {
				sb.append('?');
			} else if (symbols[i] == -1) {
				sb.append('-');
			} else {
				sb.append(symbols[i]);
			}
		}
		sb.append('>');
		return sb.toString();
	}
	
	public boolean hasAlignedAtOrDownstream(int position) {
		// True when some symbol at or after position is neither a gap nor unknown;
		// hasAlignedAtOrUpstream scans back to index 0 the same way.
		for (int i = position; i < symbols.length; ++i) {
			if (!isGap(i) && !isUnobserved(i)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAlignedAtOrUpstream(int position) {
		for (int i = position; i >= 0; --i) {
			if (!isGap(i) && !isUnobserved(i)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isGap(int position) {
		return symbols[position] == -1;
	}
	
	public boolean hasGap(int start, int end) {
		for (int i = start; i < end; ++i) {
			if (isGap(i)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasGap() {
		return hasGap(0, symbols.length);
	}
	
	public boolean isUnobserved(int position) {
		return symbols[position] == -3;
	}
	
	public boolean isAllUnknown(int start, int end) {
		for (int i = start; i < end; ++i) {
			if (symbols[i] != -3) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isAllUnknown() {
		return isAllUnknown(0, symbols.length);
	}
	
	public boolean hasUnknown() {
		for (int i = 0; i < symbols.length; ++i) {
			if (symbols[i] == -3) {
				return true;
			}
		}
		return false;
	}
	
	public boolean contains(RegionSymbols regionSymbols) {
		// The other row's unknowns match anything, and every other symbol must match at the same
		// index; the other row must be at least as long as this one.
		byte[] otherSymbols = regionSymbols.symbols;
		for (int i = 0; i < symbols.length; i++) {
			if (otherSymbols[i] != -3 && otherSymbols[i] != symbols[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RegionSymbols)) {
			return false;
		}
		RegionSymbols other = (RegionSymbols)obj;
		return Arrays.equals(other.symbols, symbols);
	}
	
	@Override
	public int hashCode() {
		// Content-based, consistent with equals.
		return Arrays.hashCode(symbols);
	}
}

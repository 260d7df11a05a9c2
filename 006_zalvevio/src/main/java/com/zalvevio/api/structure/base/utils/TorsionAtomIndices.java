/*
 * Holds four integer atom indices in the order the constructor receives them and returns each
 * through its own getter; nothing in the class changes them afterwards.
 */
package com.zalvevio.api.structure.base.utils;

public class TorsionAtomIndices {

	private int atomIndex1;
	private int atomIndex2;
	private int atomIndex3;
	private int atomIndex4;

	/**
	 * Values are stored unchecked, so negative or repeated indices are kept as given.
	 */
	public TorsionAtomIndices(int atomIndex1, int atomIndex2, int atomIndex3, int atomIndex4) {
		this.atomIndex1 = atomIndex1;
		this.atomIndex2 = atomIndex2;
		this.atomIndex3 = atomIndex3;
		this.atomIndex4 = atomIndex4;
	}

	public int getAtomIndex1() {
		return atomIndex1;
	}

	public int getAtomIndex2() {
		return atomIndex2;
	}

	public int getAtomIndex3() {
		return atomIndex3;
	}

	public int getAtomIndex4() {
		return atomIndex4;
	}

}

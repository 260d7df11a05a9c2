/*
 * Gives a bond length between two elements. It uses a fixed table for a few common pairs and bond
 * types, and otherwise the sum of covalent radii scaled by bond type. get orders the pair by
 * atomic number, so the table needs only one order per pair, and treats a table value of 0 as
 * missing.
 */
package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.datatypes.Bond.BondType;
import com.zalvevio.api.structure.base.datatypes.Element;

/**
 * Class to obtain the covalent distances between two {@link Element Elements}
 * 
 * @see #get(Element, Element, BondType)
 */
public final class CovalentDistance {
	/**
	 * No instances are made; the class offers only static methods.
	 */
	private CovalentDistance(){
		assert (false);
	}

	public static double get(Element a, Element b, BondType bt) {
		Element first = a;
		Element second = b;
		if (a.getAtomNumber() > b.getAtomNumber()) {
			first = b;
			second = a;
		}
		double tableDist = tableDistance(first, second, bt);
		if (tableDist == 0) {
			return covalentRadiusDistance(first, second, bt);
		}
		return tableDist;
	}

	private static double tableDistance(Element a,Element b, BondType bt) {
		
		// Tabulated distances for common element pairs; 0.0 when the pair is not listed
		if (a.isH()) {
			// Hydrogen pairs return the same length for every bond type.
			if (b.isH()) return 0.74;
			if (b.isC()) return 1.09;
			if (b.isN()) return 1.01;
			if (b.isO()) return 0.96;
			if (b.isSi()) return 1.46;
			if (b.isP()) return 1.42;
			if (b.isS()) return 1.35;
			if (b.isF()) return 0.92;
			if (b.isCl()) return 1.28;
			if (b.isBr()) return 1.41;
			if (b.isI()) return 1.60;
		}
		
		if (a.isC()) {
			if (b.isC()) {
				if (bt == BondType.SINGLE) return 1.54;
				if (bt == BondType.DELOCALIZED || bt == BondType.AROMATIC) return 1.39;
				if (bt == BondType.DOUBLE) return 1.34;
				if (bt == BondType.TRIPLE) return 1.20;
			} else if (b.isN()) {
				if (bt == BondType.SINGLE) return 1.47;
				if (bt == BondType.DELOCALIZED || bt == BondType.AROMATIC) return 1.35;
				if (bt == BondType.DOUBLE) return 1.27;
				if (bt == BondType.TRIPLE) return 1.16;
			} else if (b.isO()) {
				// Carbon–oxygen has no triple-bond entry, so that case reaches 0.0 and get falls
				// back to the radius formula.
				if (bt == BondType.SINGLE) return 1.43;
				if (bt == BondType.DELOCALIZED || bt == BondType.AROMATIC) return 1.36;
				if (bt == BondType.DOUBLE) return 1.22;
			} 
		}

		if (a.isN()) {
			if (b.isN()) {
				if (bt == BondType.SINGLE) return 1.46;
				if (bt == BondType.DOUBLE) return 1.20;
				if (bt == BondType.TRIPLE) return 1.10;
			}
		}
		return 0.0;
	}

	public static double covalentRadiusDistance(Element a, Element b) {
		return a.getCovalentRadius()+b.getCovalentRadius();
	}
	
	/**
	 * Shortens the radius sum by bond order. For example, a sum of 1.50 gives 1.35 for aromatic or
	 * delocalized, 1.305 for double and 1.17 for triple; any other type, null included, keeps the
	 * plain sum.
	 */
	public static double covalentRadiusDistance(Element a, Element b, BondType bt ) {
		double dist = covalentRadiusDistance(a,b);
		if (bt == BondType.SINGLE) {
			return dist;
		}
		if (bt == BondType.AROMATIC || bt == BondType.DELOCALIZED) {
			return dist * 0.9;
		}
		if (bt == BondType.DOUBLE) {
			return dist * 0.87;
		}
		if (bt == BondType.TRIPLE){
			return dist * 0.78;
		}
		return dist;
	}
}

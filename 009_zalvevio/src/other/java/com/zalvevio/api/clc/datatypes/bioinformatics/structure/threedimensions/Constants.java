/*
 * Holds per-symbol lookup tables of atom radii, covalent distances and residue hydrophobicity
 * values, fills them once in a static initializer, and offers lookups plus a coordinate-based bond
 * test. Most keys are built at class load by passing short strings through decode, so their text
 * exists only after that transformation runs; plain one-letter keys are stored as written. The
 * three getters return a fixed fallback when a key is missing. hasBondDistance combines
 * calcDistance with two getCovalentDistance lookups to decide whether two atoms lie close enough
 * to be bonded. All state is static and is written only during class initialization.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import java.util.HashMap;

public class Constants
{
	/**
	 * Raw HashMap from symbol String to Float, so getAtomRadii must cast each value back to Float.
	 * Java runs static initializers in textual order, so these field initializers run before the
	 * static block and the puts below find non-null maps.
	 */
	private static HashMap atomRadii = new HashMap();
	/**
	 * Same raw String-to-Float shape as atomRadii, read by getCovalentDistance and, through it, by
	 * hasBondDistance. Several keys here map to negative infinity; see the entries further down.
	 */
	private static HashMap covalentDistance = new HashMap();
    /**
     * Generic map, so getResidueHydrophobicity needs no cast. Stored values range from 0.0 to 1.0,
     * which keeps the -1 fallback apart from every real entry.
     */
    private static HashMap<String, Float> residueHydrophobicity = new HashMap<String, Float>();

	/**
	 * Runs once, when the class is first initialized and before any getter can read the maps.
	 * decode can be called here even though it is declared later, because static methods are
	 * resolved at class level and not by textual position.
	 */
	static
	{
		// new Float(double) narrows the double literal to float, so 1.2 is stored as the nearest
		// float value rather than exactly 1.2. The same holds for every entry built this way.
		atomRadii.put("H", new Float(1.2));
		atomRadii.put(decode("D."), new Float(1.4));
		atomRadii.put(decode("@\""), new Float(2.2));
		atomRadii.put(decode("N."), new Float(1.9));
		atomRadii.put("B", new Float(1.8));
		atomRadii.put("C", new Float(1.7));
		atomRadii.put("N", new Float(1.6));
		atomRadii.put("O", new Float(1.55));
		atomRadii.put("F", new Float(1.5));
		atomRadii.put(decode("B."), new Float(1.54));
        atomRadii.put(decode("B*"), new Float(2.4));
        atomRadii.put(decode("A,"), new Float(2.2));
        atomRadii.put(decode("M'"), new Float(2.1));
        atomRadii.put(decode("_\""), new Float(2.1));
        atomRadii.put("P", new Float(1.95));
        atomRadii.put("S", new Float(1.8));
        atomRadii.put(decode("O'"), new Float(1.8));
        atomRadii.put(decode("M9"), new Float(1.88));
        atomRadii.put("K", new Float(2.8));
        atomRadii.put(decode("O*"), new Float(2.4));
        atomRadii.put(decode("_("), new Float(2.3));
        atomRadii.put(decode("X\""), new Float(2.15));
        atomRadii.put("V", new Float(2.05));
        atomRadii.put(decode("O9"), new Float(2.05));
        atomRadii.put(decode("A%"), new Float(2.05));
        atomRadii.put(decode("J."), new Float(2.05));
        atomRadii.put(decode("O$"), new Float(2.0f));
        atomRadii.put(decode("B\""), new Float(2.0f));
        atomRadii.put(decode("O>"), new Float(2.0f));
        atomRadii.put(decode("V%"), new Float(2.1));
        atomRadii.put(decode("K*"), new Float(2.1));
        atomRadii.put(decode("K."), new Float(2.1));
        atomRadii.put(decode("M8"), new Float(2.05));
        atomRadii.put(decode("_."), new Float(1.9));
        atomRadii.put(decode("N9"), new Float(1.9));
        atomRadii.put(decode("G9"), new Float(2.02));
        atomRadii.put(decode("^)"), new Float(2.9));
        atomRadii.put(decode("_9"), new Float(2.55));
        atomRadii.put("Y", new Float(2.4));
        atomRadii.put(decode("V9"), new Float(2.3));
        atomRadii.put(decode("B)"), new Float(2.15));
        atomRadii.put(decode("A$"), new Float(2.1));
        atomRadii.put(decode("X("), new Float(2.05));
        atomRadii.put(decode("^>"), new Float(2.05));
        atomRadii.put(decode("^#"), new Float(2.0f));
        atomRadii.put(decode("\\/"), new Float(2.05));
        atomRadii.put(decode("M,"), new Float(2.1));
        atomRadii.put(decode("O/"), new Float(2.2));
        atomRadii.put(decode("E%"), new Float(2.2));
        atomRadii.put(decode("_%"), new Float(2.25));
        atomRadii.put(decode("_)"), new Float(2.2));
        atomRadii.put(decode("X."), new Float(2.1));
        atomRadii.put("I", new Float(2.1));
        atomRadii.put(decode("T."), new Float(2.16));
        atomRadii.put(decode("O8"), new Float(3.0f));
        atomRadii.put(decode("N*"), new Float(2.7));
        atomRadii.put(decode("@*"), new Float(2.5));
        atomRadii.put(decode("O."), new Float(2.48));
        atomRadii.put(decode("\\9"), new Float(2.47));
        atomRadii.put(decode("B/"), new Float(2.45));
        atomRadii.put(decode("\\&"), new Float(2.43));
        atomRadii.put(decode("_&"), new Float(2.42));
        atomRadii.put(decode("I>"), new Float(2.4));
        atomRadii.put(decode("K/"), new Float(2.38));
        atomRadii.put(decode("X)"), new Float(2.37));
        atomRadii.put(decode("H2"), new Float(2.35));
        atomRadii.put(decode("D$"), new Float(2.33));
        atomRadii.put(decode("I9"), new Float(2.32));
        atomRadii.put(decode("X&"), new Float(2.3));
        atomRadii.put(decode("U)"), new Float(2.28));
        atomRadii.put(decode("@>"), new Float(2.27));
        atomRadii.put(decode("D-"), new Float(2.25));
        atomRadii.put(decode("X*"), new Float(2.2));
        atomRadii.put("W", new Float(2.1));
        atomRadii.put(decode("^."), new Float(2.05));
        atomRadii.put(decode("C8"), new Float(2.0f));
        atomRadii.put(decode("E9"), new Float(2.0f));
        atomRadii.put(decode("\\?"), new Float(2.05));
        atomRadii.put(decode("M>"), new Float(2.1));
        atomRadii.put(decode("D,"), new Float(2.05));
        atomRadii.put(decode("X'"), new Float(2.2));
        atomRadii.put(decode("\\)"), new Float(2.3));
        atomRadii.put(decode("N\""), new Float(2.3));
        atomRadii.put(decode("\\$"), new Float(2.0f));
        atomRadii.put(decode("M?"), new Float(2.0f));
        atomRadii.put(decode("^%"), new Float(2.0f));
        atomRadii.put(decode("J9"), new Float(2.0f));
        atomRadii.put(decode("^*"), new Float(2.0f));
        atomRadii.put(decode("M("), new Float(2.0f));
        atomRadii.put(decode("X#"), new Float(2.4));
        atomRadii.put(decode("\\*"), new Float(2.0f));
        atomRadii.put("U", new Float(2.3));
        atomRadii.put(decode("B;"), new Float(2.0f));
        atomRadii.put(decode("\\>"), new Float(2.0f));
        atomRadii.put(decode("M&"), new Float(2.0f));
        atomRadii.put(decode("O&"), new Float(2.0f));
        atomRadii.put(decode("N "), new Float(2.0f));
        atomRadii.put(decode("O-"), new Float(2.0f));
        atomRadii.put(decode("I8"), new Float(2.0f));
        atomRadii.put(decode("J&"), new Float(2.0f));
        atomRadii.put(decode("A/"), new Float(2.0f));
        atomRadii.put(decode("B$"), new Float(2.0f));
        atomRadii.put(decode("@9"), new Float(2.0f));
        atomRadii.put(decode("^-"), new Float(2.0f));
        atomRadii.put(decode("H)"), new Float(2.0f));
        atomRadii.put(decode("_,"), new Float(2.0f));
        atomRadii.put(decode("N#"), new Float(2.0f));
        atomRadii.put(decode("D8"), new Float(2.0f));
        atomRadii.put(decode("A?"), new Float(2.0f));
        atomRadii.put(decode("Y>%"), new Float(2.0f));
        atomRadii.put(decode("Y>>"), new Float(2.0f));
        atomRadii.put(decode("Y>)"), new Float(2.0f));

        // Hydrophobicity values are autoboxed from float literals. Each key is a three-character
        // encoded string, so decode applies the first three key values, 12, 75 and 75, to its
        // characters.
        residueHydrophobicity.put(decode("M'*"), 0.616f);

        residueHydrophobicity.put(decode("M9,"), 0.0f);

        residueHydrophobicity.put(decode("M8%"), 0.236f);

        residueHydrophobicity.put(decode("M8;"), 0.028f);

        residueHydrophobicity.put(decode("O28"), 0.680f);

        residueHydrophobicity.put(decode("K'%"), 0.043f);

        residueHydrophobicity.put(decode("K'>"), 0.251f);

        residueHydrophobicity.put(decode("K'2"), 0.501f);

        residueHydrophobicity.put(decode("D\"8"), 0.165f);

        residueHydrophobicity.put(decode("E'."), 0.943f);

        residueHydrophobicity.put(decode("@.>"), 0.943f);

        residueHydrophobicity.put(decode("@28"), 0.283f);

        residueHydrophobicity.put(decode("A.?"), 0.738f);

        residueHydrophobicity.put(decode("\\#."), 1.000f);

        residueHydrophobicity.put(decode("\\9$"), 0.711f);

        residueHydrophobicity.put(decode("_.9"), 0.359f);

        residueHydrophobicity.put(decode("X#9"), 0.450f);

        residueHydrophobicity.put(decode("X9;"), 0.878f);

        residueHydrophobicity.put(decode("X29"), 0.880f);

        residueHydrophobicity.put(decode("Z*'"), 0.825f);

		// A symbol absent from this table makes getCovalentDistance return 0, which shrinks the
		// bond threshold in hasBondDistance to the other atom's value alone.
		covalentDistance.put("H", new Float(0.32));
		covalentDistance.put(decode("D."), new Float(0.93));
		covalentDistance.put(decode("@\""), new Float(1.23));
		covalentDistance.put(decode("N."), new Float(0.9));
		covalentDistance.put("B", new Float(0.82));
		covalentDistance.put("C", new Float(0.77));
		covalentDistance.put("N", new Float(0.75));
		covalentDistance.put("O", new Float(0.73));
		covalentDistance.put("F", new Float(0.72));
		covalentDistance.put(decode("B."), new Float(0.71));
		covalentDistance.put(decode("B*"), new Float(1.54));
		covalentDistance.put(decode("A,"), new Float(1.36));
		covalentDistance.put(decode("M'"), new Float(1.18));
		covalentDistance.put(decode("_\""), new Float(1.11));
		covalentDistance.put("P", new Float(1.06));
		covalentDistance.put("S", new Float(1.02));
		covalentDistance.put(decode("O'"), new Float(0.99));
		covalentDistance.put(decode("M9"), new Float(0.98));
		covalentDistance.put("K", new Float(2.03));
		covalentDistance.put(decode("O*"), new Float(1.74));
		covalentDistance.put(decode("_("), new Float(1.44));
		covalentDistance.put(decode("X\""), new Float(1.32));
		covalentDistance.put("V", new Float(1.22));
		covalentDistance.put(decode("O9"), new Float(1.18));
		covalentDistance.put(decode("A%"), new Float(1.17));
		covalentDistance.put(decode("J."), new Float(1.17));
		covalentDistance.put(decode("O$"), new Float(1.16));
		covalentDistance.put(decode("B\""), new Float(1.15));
		covalentDistance.put(decode("O>"), new Float(1.17));
		covalentDistance.put(decode("V%"), new Float(1.25));
		covalentDistance.put(decode("K*"), new Float(1.26));
		covalentDistance.put(decode("K."), new Float(1.22));
		covalentDistance.put(decode("M8"), new Float(1.20));
		covalentDistance.put(decode("_."), new Float(1.16));
		covalentDistance.put(decode("N9"), new Float(1.14));
		covalentDistance.put(decode("G9"), new Float(1.89));
		covalentDistance.put(decode("^)"), new Float(2.16));
		covalentDistance.put(decode("_9"), new Float(1.91));
		covalentDistance.put("Y", new Float(1.62));
		covalentDistance.put(decode("V9"), new Float(1.45));
		covalentDistance.put(decode("B)"), new Float(1.34));
		covalentDistance.put(decode("A$"), new Float(1.30));
		covalentDistance.put(decode("X("), new Float(1.27));
		covalentDistance.put(decode("^>"), new Float(1.25));
		covalentDistance.put(decode("^#"), new Float(1.25));
		covalentDistance.put(decode("\\/"), new Float(1.28));
		covalentDistance.put(decode("M,"), new Float(1.34));
		covalentDistance.put(decode("O/"), new Float(1.41));
		covalentDistance.put(decode("E%"), new Float(1.44));
		covalentDistance.put(decode("_%"), new Float(1.41));
		covalentDistance.put(decode("_)"), new Float(1.40));
		covalentDistance.put(decode("X."), new Float(1.36));
		covalentDistance.put("I", new Float(1.33));
		covalentDistance.put(decode("T."), new Float(1.31));
		covalentDistance.put(decode("O8"), new Float(2.35));
		covalentDistance.put(decode("N*"), new Float(1.98));
		covalentDistance.put(decode("@*"), new Float(1.25));
		covalentDistance.put(decode("D-"), new Float(1.44));
		covalentDistance.put(decode("X*"), new Float(1.34));
		covalentDistance.put("W", new Float(1.30));
		covalentDistance.put(decode("^."), new Float(1.28));
		covalentDistance.put(decode("C8"), new Float(1.26));
		covalentDistance.put(decode("E9"), new Float(1.27));
		covalentDistance.put(decode("\\?"), new Float(1.30));
		covalentDistance.put(decode("M>"), new Float(1.34));
		covalentDistance.put(decode("D,"), new Float(1.49));
		covalentDistance.put(decode("X'"), new Float(1.48));
		covalentDistance.put(decode("\\)"), new Float(1.47));
		covalentDistance.put(decode("N\""), new Float(1.46));
		covalentDistance.put(decode("\\$"), new Float(1.53));
		covalentDistance.put(decode("M?"), new Float(1.47));
		// Negative infinity makes any bond test involving this key fail. The sum with any finite
		// distance stays negative infinity, multiplying by 1.1 keeps it there, and no computed
		// distance is less than or equal to it. These same keys still get a finite radius of 2.0
		// in atomRadii.
		covalentDistance.put(decode("^%"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("J9"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("^*"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("M("), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("^-"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("H)"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("_,"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("N#"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("D8"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("A?"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("Y>%"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("Y>>"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("Y>)"), new Float(Float.NEGATIVE_INFINITY));

		// These entries follow the negative-infinity block, but HashMap lookup does not depend on
		// insertion order, so their position has no effect on results.
		covalentDistance.put(decode("O."), new Float(1.65));
		covalentDistance.put(decode("\\9"), new Float(1.65));
		covalentDistance.put(decode("B/"), new Float(1.64));
		covalentDistance.put(decode("\\&"), new Float(1.63));
		covalentDistance.put(decode("_&"), new Float(1.62));
		covalentDistance.put(decode("I>"), new Float(1.85));
		covalentDistance.put(decode("K/"), new Float(1.61));
		covalentDistance.put(decode("X)"), new Float(1.59));
		covalentDistance.put(decode("H2"), new Float(1.59));
		covalentDistance.put(decode("D$"), new Float(1.58));
		covalentDistance.put(decode("I9"), new Float(1.57));
		covalentDistance.put(decode("X&"), new Float(1.56));
		covalentDistance.put(decode("U)"), new Float(1.70));
		covalentDistance.put(decode("@>"), new Float(1.56));
		covalentDistance.put(decode("X#"), new Float(1.65));
		// Same negative-infinity rule as above: hasBondDistance returns false whenever either
		// atom's symbol matches one of these keys, whatever the coordinates.
		covalentDistance.put(decode("\\*"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put("U", new Float(1.42));
		covalentDistance.put(decode("B;"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("\\>"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("M&"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("O&"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("N "), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("O-"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("I8"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("J&"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("A/"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("B$"), new Float(Float.NEGATIVE_INFINITY));
		covalentDistance.put(decode("@9"), new Float(Float.NEGATIVE_INFINITY));
	}

	/**
	 * Decodes an encoded table key by XOR-ing each character with a repeating five-value key.
	 * @param encoded  the encoded key.
	 * @return the interned decoded key.
	 */
	private static String decode(String encoded)
	{
		// toCharArray returns a fresh copy, so the XOR loop rewrites only that array and leaves
		// the argument string untouched.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key value is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2
			// and key 75, index 3 gives 92, and index 4 or 9 falls through to the default of 122.
			switch (i % 5)
			{
				case 0:
					key = 12;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 122;
					break;
			}
			// XOR with the same value is its own inverse, so running the same key sequence over
			// the result would give back the input. Because every key is below 128, only the low
			// seven bits of each character can change, and the cast back to char keeps the value
			// in range.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the canonical pooled instance. HashMap lookups still compare keys with
		// equals, so a caller's symbol string matches whether or not it was interned.
		return new String(chars).intern();
	}

    /**
     * Return the hydrophobicity value for the given residue.
     * @param symbol  symbol for the residue
     * @return the hydrophobicity value, -1 if not found.
     */
    public static float getResidueHydrophobicity(String symbol)
    {
        // containsKey followed by get makes two lookups. No null value is ever stored, so get
        // cannot return null here and floatValue always runs on a real entry. A null symbol is
        // accepted by HashMap, reports as absent and yields -1.
        if (residueHydrophobicity.containsKey(symbol))
        {

    	    return residueHydrophobicity.get(symbol).floatValue();
        }
        else
        {
            // -1 lies outside the stored 0.0 to 1.0 range, so callers can test for it to detect an
            // unknown residue.
            return -1.0f;
        }
    }

    /**
	 * Return the atom radius for the given atom.
	 * @param symbol   symbol for the atom.
	 * @return the atom radius, 1 if not found.
	 */
	public static float getAtomRadii(String symbol)
	{
		// Unknown symbols, including null, fall back to 1.0 instead of failing. No stored radius
		// equals 1.0, since the smallest is 1.2, so a result of exactly 1.0 always means the
		// symbol was not found.
		if (atomRadii.containsKey(symbol))
		{
			// The cast is needed because atomRadii is a raw map whose get returns Object.
			return ((Float) atomRadii.get(symbol)).floatValue();
		}
		else
		{
			return 1.0f;
		}
	}


	/**
	 * Return the covalent distance for the given atom.
	 * @param symbol   symbol for the atom.
	 * @return the covalent distance, 0 if not found.
	 */
	public static float getCovalentDistance(String symbol)
	{
		// Unknown or null symbols give 0.0. Stored entries may be negative infinity, so callers
		// that sum results, as hasBondDistance does, inherit that value.
		if (covalentDistance.containsKey(symbol))
		{
			return ((Float) covalentDistance.get(symbol)).floatValue();
		}
		else
		{
			return 0.0f;
		}
	}


	/**
	 * Calculate the distance between two given atoms.
	 * @param a1  first atom.
	 * @param a2  second atom.
	 * @return the distance.
	 */
	public static double calcDistance(Atom a1, Atom a2)
	{
		double dx, dy, dz, dist;
		// Differences are taken as a2 minus a1, but squaring makes the order irrelevant. No null
		// check is made, so a null atom throws NullPointerException at its first getter call.
		dx = a2.getX() - a1.getX();
		dy = a2.getY() - a1.getY();
		dz = a2.getZ() - a1.getZ();

        // Euclidean length of the difference vector: for atoms at (0,0,0) and (1,2,2) this is
        // sqrt(1 + 4 + 4) = 3.0.
        dist = Math.sqrt(dx*dx+dy*dy+dz*dz);
		return dist;
	}


	/**
	 *  Make a very approximate test to see if a bond can exist between two atoms.
	 */
	public static boolean hasBondDistance(Atom a1, Atom a2)
	{
		boolean ans;
		// The distance comes from calcDistance, so it uses the same coordinates and the same null
		// behaviour.
		double dist = calcDistance(a1, a2);
		// The threshold is the sum of both atoms' covalent distances, each float widened to
		// double. For two atoms whose symbols are C, 0.77 + 0.77 gives about 1.54.
		double max = getCovalentDistance(a1.getSymbol()) + getCovalentDistance(a2.getSymbol());
		// The 1.1 factor allows distances up to ten percent beyond the summed value. For two C
		// atoms, 1.54 becomes about 1.694, so atoms 1.6 apart count as bondable while atoms 1.7
		// apart do not.
		max = max * 1.1;
		// The bound is inclusive. If both symbols are unknown, max is 0 and only atoms at
		// identical coordinates pass. If either symbol maps to negative infinity, max is negative
		// infinity and the result is false.
		ans = dist <= max;

		return ans;
	}

}

/*
 * Joins the TCR and BCR chain enums under one type, so callers can list, parse and order chains
 * without knowing the receptor. values() sets the global order: TCR constants first, then BCR,
 * each in declaration order. getRestrictedTo and getChainsInOrder both walk that array. Parsing
 * tries the TCR names before the BCR names, and both comparison routes place a TCR chain before a
 * BCR chain.
 */
package com.zalvevio.api.genomics.base.immune.references;

import com.zalvevio.api.genomics.base.immune.compare.ComparableChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public interface Chain extends ComparableChain {

	public ReceptorType getReceptorType();

	public Set<SegmentType> getSegmentTypes();

	/**
	 * The symbol for the chain when printed in a pretty fashion (e.g. for a
	 * figure) i.e. T cell receptor alpha chain as ("TRA" vs "TRAC" or
	 * "\tau \alpha" vs "TCRA" for B cell receptor heavy chain i.e. IgM as "IGH"
	 * vs "igha", "igm", etc.
	 */
	public String getPrettyPrintSymbol();

	public static Collection<Chain> getRestrictedTo(ReceptorType type) {
		return getRestrictedTo(Set.of(type));
	}

	/**
	 * Stream.toList gives an unmodifiable list, and an empty set of types gives an empty list.
	 */
	public static Collection<Chain> getRestrictedTo(Set<ReceptorType> types) {
		List<Chain> restrictedChains =
				Arrays.stream(values())
					  .filter(chain -> types.contains(chain.getReceptorType()))
					  .toList();
		return restrictedChains;
	}

	public static boolean isRecognizedChain(String text) {
		if (TcrChain.isRecognizedTcrChain(text)) return true;
		if (BcrChain.isRecognizedBcrChain(text)) return true;
		return false;
	}

	/**
	 * TcrChain is asked first, so its aliases such as "TRAC" or "ALPHA" are accepted here too,
	 * while BcrChain matches only its exact names.
	 */
	public static Chain fromString(String text) {
		if (text == null) {
			throw new IllegalArgumentException("The provided string is null");
		}
		if (TcrChain.isRecognizedTcrChain(text)) return TcrChain.fromString(text);
		if (BcrChain.isRecognizedBcrChain(text)) return BcrChain.fromString(text);
		throw new IllegalArgumentException("The provided string (" + text + ") could not parsed as a chain");
	}

	/**
	 * A new array is built on each call, in the order TRA, TRB, TRG, TRD, IGH, IGK, IGL.
	 */
	public static Chain[] values() {
		var tcrValues = TcrChain.values();
		var bcrValues = BcrChain.values();
		Chain[] values = new Chain[tcrValues.length + bcrValues.length];
		System.arraycopy(tcrValues, 0, values, 0, tcrValues.length);
		System.arraycopy(bcrValues, 0, values, tcrValues.length, bcrValues.length);
		return values;
	}

	/**
	 * Same-kind pairs use enum declaration order, so TRA comes before TRD and IGH before IGL, and
	 * mixed pairs return -1 or 1. Any other Chain implementation on either side throws.
	 */
	public static int compare(Chain c1, Chain c2) {
		if (c1 instanceof TcrChain t1) {
			if (c2 instanceof TcrChain t2) {
				return t1.compareTo(t2);
			} else if (c2 instanceof BcrChain) {
				return -1;
			} else {
				throw new IllegalArgumentException("Unexpected chain " + c2);
			}
		} else if (c1 instanceof BcrChain b1) {
			if (c2 instanceof BcrChain b2) {
				return b1.compareTo(b2);
			} else if (c2 instanceof TcrChain) {
				return 1;
			} else {
				throw new IllegalArgumentException("Unexpected chain " + c2);
			}
		} else {
			throw new IllegalArgumentException("Unexpected chain " + c1);
		}
	}

	public static Comparator<Chain> COMPARATOR = new Comparator<Chain>() {

		@Override
		public int compare(Chain o1, Chain o2) {
			// Unlike compare, an unknown implementation fails only when neither side is TCR or
			// BCR. Paired with a TCR chain it sorts after it, and paired with a BCR chain it sorts
			// before it.
			if (o1 instanceof TcrChain || o2 instanceof TcrChain) {
				if (o1 instanceof TcrChain t1 && o2 instanceof TcrChain t2) {
					return t1.compareTo(t2);
				} else if (o1 instanceof TcrChain) {
					return -1;
				} else {
					return 1;
				}
			} else if (o1 instanceof BcrChain || o2 instanceof BcrChain) {
				if (o1 instanceof BcrChain b1 && o2 instanceof BcrChain b2) {
					return b1.compareTo(b2);
				} else if (o1 instanceof BcrChain) {
					return 1;
				} else {
					return -1;
				}
			} else {
				throw new IllegalStateException("Unexpected chains: " + o1.getClass().getSimpleName() + " - " + o2.getClass().getSimpleName());
			}
		}
	};

	/**
	 * For example, {IGK, TRB} becomes [TRB, IGK], and set members that are not in values() are
	 * left out.
	 */
	public static List<? extends Chain> getChainsInOrder(Set<? extends Chain> chainSet) {
		List<Chain> ordered = new ArrayList<>(chainSet.size());
		for (var chain : values()) {
			if (chainSet.contains(chain)) {
				ordered.add(chain);
			}
		}

		return ordered;
	}

}

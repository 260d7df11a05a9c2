/*
 * Models the three B cell receptor chains as constants of the shared Chain type. Each constant
 * builds its segment-type set once, at construction, from whether it has a D segment. The one name
 * string serves as the name, the short name, the pretty symbol and the toString. The static
 * parsers map a string back to a constant only by exact, case-sensitive match on that name.
 */
package com.zalvevio.api.genomics.base.immune.references;

import java.util.Set;

public enum BcrChain implements Chain {
	
	IGH("IGH", true),
	IGK("IGK", false),
	IGL("IGL", false)
	;
	
	private final String name;
	private final Set<SegmentType> types;
	
	/**
	 * IGH gets V, D, J and C segment types, while IGK and IGL get only V, J and C.
	 */
	private BcrChain(String name, boolean hasDSegment) {
		this.name = name;
		this.types = SegmentType.getMaybeAll(hasDSegment);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getShortName() {
		return name;
	}
	
	@Override
	public Set<SegmentType> getSegmentTypes() {
		return types;
	}
	
	@Override
	public ReceptorType getReceptorType() {
		return ReceptorType.BCR;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public String getPrettyPrintSymbol() {
		return name;
	}
	
	public static BcrChain fromString(String text) {
		if (text == null) {
			throw new IllegalArgumentException("The provided string is null");
		}
		BcrChain bcrChain = getWithNameOrNull(text);
		if (bcrChain == null) {
			throw new IllegalArgumentException("The provided string (" + text + ") could not parsed as a BCR chain");
		}
		return bcrChain;
	}
	
	public static boolean isRecognizedBcrChain(String text) {
		if (text == null) {
			return false;
		} else {
			return getWithNameOrNull(text) != null;
		}
	}
	
	private static BcrChain getWithNameOrNull(String text) {
		for (BcrChain bcrChain : values()) {
			if (bcrChain.getName().equals(text)) return bcrChain;
		}
		return null;
	}
	
	
}

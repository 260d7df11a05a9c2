/*
 * Models the four T cell receptor chains. Each constant keeps its name, a Greek-letter symbol used
 * as both short name and pretty symbol, and a segment set in which TRB and TRD include D. Parsing
 * accepts more spellings than the bare name, through one switch shared by fromString and
 * isRecognizedTcrChain.
 */
package com.zalvevio.api.genomics.base.immune.references;

import java.util.Set;

public enum TcrChain implements Chain {

	TRA("TRA", "\u03B1", false),
	TRB("TRB", "\u03B2", true),
	TRG("TRG", "\u03B3", false),
	TRD("TRD", "\u03B4", true)
	;
	
	private final String name;
	private final String symbol;
	private final Set<SegmentType> types;
	
	/**
	 * Parsing matches only the name and its aliases, never the symbol.
	 */
	private TcrChain(String name, String symbol, boolean hasDSegment) {
		this.name = name;
		this.symbol = symbol;
		this.types = SegmentType.getMaybeAll(hasDSegment);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getShortName() {
		return getPrettyPrintSymbol(); //TRBC -> β
	}
	
	@Override
	public Set<SegmentType> getSegmentTypes() {
		return types;
	}
	
	@Override
	public ReceptorType getReceptorType() {
		return ReceptorType.TCR;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public String getPrettyPrintSymbol() {
		return symbol;
	}
	
	public static TcrChain fromString(String text) {
		if (text == null) {
			throw new IllegalArgumentException("The provided string is null");
		}
		TcrChain tcrChain = getWithNameOrNull(text);
		if (tcrChain == null) {
			throw new IllegalArgumentException("The provided string (" + text + ") could not parsed as a BCR chain");
		}
		return tcrChain;
	}
	
	public static boolean isRecognizedTcrChain(String text) {
		if (text == null) {
			return false;
		} else {
			return getWithNameOrNull(text) != null;
		}
	}
	
	/**
	 * Also recognizes names without C, i.e. TRAC vs TRA
	 * both strings result in TRA
	 * 
	 * Also recognizes the names of the Greek letters
	 * 
	 * text can be null
	 */
	private static TcrChain getWithNameOrNull(String text) {
		// A switch on a null String throws NullPointerException, so this guard lets the method
		// take null.
		if (text == null) return null;
		
		// The match is case-sensitive: "TRBC" and "BETA" map to TRB, but "trb" or "beta" return
		// null.
		return switch (text) {
		
		case "TRA", "TRAC", "ALPHA" -> TRA;
		case "TRB", "TRBC", "BETA" -> TRB;
		case "TRG", "TRGC", "GAMMA" -> TRG;
		case "TRD", "TRDC", "DELTA" -> TRD;
		default -> null;
	
		};

	}

}
